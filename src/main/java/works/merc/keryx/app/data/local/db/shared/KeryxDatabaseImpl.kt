/*
 * Creates and upgrades the local SQLite store of feeds, articles, folders, tags and sync state,
 * and exposes one query object per table group over a single driver. Much of the behaviour lives
 * in SQL triggers rather than Kotlin. Capture triggers append a row to sync_outbox for each
 * meaningful local change, but only while the sync_capture singleton is enabled and sync_merging
 * is empty. Resolve triggers keep feeds.folder_id in step with a raw per-feed register, a folder
 * id remap and the set of live folders, all joined through the ks_feed_folder_resolved view.
 * Schema.create builds the version-3 layout directly, while migrate steps an older database
 * forward through migrateInternal, running any AfterVersion callbacks between the steps. create
 * and the v2-to-v3 branch install the same tables, view and triggers, so a change to one must be
 * repeated in the other.
 */
package works.merc.keryx.app.data.local.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import works.merc.keryx.app.data.local.db.ArticlesQueries
import works.merc.keryx.app.data.local.db.Feed_fetch_stateQueries
import works.merc.keryx.app.data.local.db.Feed_tagsQueries
import works.merc.keryx.app.data.local.db.FeedsQueries
import works.merc.keryx.app.data.local.db.FoldersQueries
import works.merc.keryx.app.data.local.db.Global_settingsQueries
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.data.local.db.Sync_bookkeepingQueries
import works.merc.keryx.app.data.local.db.Sync_stateQueries
import works.merc.keryx.app.data.local.db.TagsQueries

/**
 * Every query object below is built over the same driver this TransacterImpl holds. A transaction
 * opened here therefore covers statements issued through any of them.
 */
internal class KeryxDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), KeryxDatabase {
    /**
     * Each property is built once, when the database object is constructed, and shared for its
     * lifetime. All of them wrap the constructor's driver, so they read and write the same
     * connection.
     */
    override val articlesQueries: ArticlesQueries = ArticlesQueries(driver)

    override val feed_fetch_stateQueries: Feed_fetch_stateQueries = Feed_fetch_stateQueries(driver)

    override val feed_tagsQueries: Feed_tagsQueries = Feed_tagsQueries(driver)

    override val feedsQueries: FeedsQueries = FeedsQueries(driver)

    override val foldersQueries: FoldersQueries = FoldersQueries(driver)

    override val global_settingsQueries: Global_settingsQueries = Global_settingsQueries(driver)

    override val sync_bookkeepingQueries: Sync_bookkeepingQueries = Sync_bookkeepingQueries(driver)

    override val sync_stateQueries: Sync_stateQueries = Sync_stateQueries(driver)

    override val tagsQueries: TagsQueries = TagsQueries(driver)

    /**
     * Carries the schema version and the DDL. create runs on an empty database and leaves it at
     * version 3. migrate instead works from whatever version the caller reports as stored.
     */
    public object Schema : SqlSchema<QueryResult.Value<Unit>> {
        // Must match the layout create builds and the highest step migrateInternal knows. For
        // example, with version 3 and a stored version 1, migrate runs both the v1 and the v2
        // blocks.
        override val version: Long
            get() = 3

        // Issues each statement in turn on the given driver, with no transaction of its own. The
        // view and all triggers are created after every table they read. SQLite only checks
        // REFERENCES targets when rows are written, so a table such as articles can be declared
        // before feeds. The final statement seeds the sync_capture singleton.
        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            // UNIQUE (feed_id, guid) rejects a second row with the same guid in one feed, while
            // the same guid under two feeds is allowed. is_read, is_starred and search_text
            // default to 0 or the empty string, so inserts may leave them out.
            driver.execute(null, """
                |CREATE TABLE articles (
                |    id            TEXT    NOT NULL PRIMARY KEY,
                |    feed_id       TEXT    NOT NULL,
                |    guid          TEXT    NOT NULL,
                |    url           TEXT    NOT NULL,
                |    title         TEXT    NOT NULL,
                |    summary       TEXT,
                |    content       TEXT,
                |    author        TEXT,
                |    published_at  INTEGER,
                |    thumbnail_url TEXT,
                |    is_read       INTEGER NOT NULL DEFAULT 0,
                |    read_at       INTEGER,
                |    is_starred    INTEGER NOT NULL DEFAULT 0,
                |    starred_at    INTEGER,
                |    cached_at     INTEGER NOT NULL,
                |    search_text   TEXT    NOT NULL DEFAULT '',
                |    updated_at    INTEGER NOT NULL,
                |    created_at    INTEGER NOT NULL,
                |    deleted_at         INTEGER,
                |    deleted_updated_at INTEGER,
                |    body_updated_at    INTEGER,
                |    FOREIGN KEY (feed_id) REFERENCES feeds(id),
                |    UNIQUE (feed_id, guid)
                |)
                """.trimMargin(), 0)
            // At most one row per feed, keyed by feed_id. It holds the HTTP validators and the
            // error counter, and is written separately from the feeds row, which the trigger
            // created further down relies on.
            driver.execute(null, """
                |CREATE TABLE feed_fetch_state (
                |    feed_id       TEXT    NOT NULL PRIMARY KEY REFERENCES feeds(id),
                |    etag          TEXT,
                |    last_modified TEXT,
                |    error_count   INTEGER NOT NULL DEFAULT 0,
                |    last_error    TEXT
                |)
                """.trimMargin(), 0)
            // Membership is keyed on the (feed_id, tag_id) pair, so re-adding a tag to a feed must
            // update the existing row. Removal sets deleted_at rather than deleting the row. The
            // row then survives for sync, and its capture trigger sees an update.
            driver.execute(null, """
                |CREATE TABLE feed_tags (
                |    feed_id    TEXT    NOT NULL,
                |    tag_id     TEXT    NOT NULL,
                |    deleted_at INTEGER,
                |    updated_at INTEGER NOT NULL,
                |    PRIMARY KEY (feed_id, tag_id),
                |    FOREIGN KEY (feed_id) REFERENCES feeds(id),
                |    FOREIGN KEY (tag_id) REFERENCES tags(id)
                |)
                """.trimMargin(), 0)
            // folder_id and folder_updated_at are not meant to be written directly. The resolve
            // triggers overwrite them from ks_feed_folder_raw, and a direct change to them is not
            // captured by ks_capture_feeds_update. url is UNIQUE, so adding an already-known URL
            // fails.
            driver.execute(null, """
                |CREATE TABLE feeds (
                |    id            TEXT    NOT NULL PRIMARY KEY,
                |    url           TEXT    NOT NULL UNIQUE,
                |    site_url      TEXT,
                |    title         TEXT    NOT NULL,
                |    description   TEXT,
                |    favicon_url   TEXT,
                |    custom_title  TEXT,
                |    folder_id     TEXT REFERENCES folders(id),
                |    deleted_at    INTEGER,
                |    updated_at    INTEGER NOT NULL,
                |    created_at    INTEGER NOT NULL,
                |    sort_order    INTEGER NOT NULL DEFAULT 0,
                |    folder_updated_at INTEGER,
                |    sort_order_updated_at INTEGER,
                |    custom_title_updated_at INTEGER,
                |    deleted_updated_at INTEGER
                |)
                """.trimMargin(), 0)
            // The per-field *_updated_at columns let a merge compare the name and the sort order
            // independently. Deletion is a tombstone in deleted_at, which the folder resolve
            // trigger watches.
            driver.execute(null, """
                |CREATE TABLE folders (
                |    id         TEXT    NOT NULL PRIMARY KEY,
                |    name       TEXT    NOT NULL,
                |    sort_order INTEGER NOT NULL DEFAULT 0,
                |    deleted_at INTEGER,
                |    updated_at INTEGER NOT NULL,
                |    created_at INTEGER NOT NULL,
                |    name_updated_at       INTEGER,
                |    sort_order_updated_at INTEGER,
                |    -- The id this row carried before the v2->v3 migration re-keyed it (TagFolderIdRekey). NULL for
                |    -- a row created after the migration. The sync merge links rows sharing it into one identity
                |    -- through its edge in ks_v2_edge (V2IdentitySql); the column itself decides nothing, and a merge
                |    -- keeps the greatest non-NULL value of the rows it folds together (see docs/db-schema.md).
                |    v2_id                 TEXT
                |)
                """.trimMargin(), 0)
            // A key/value table with one updated_at per key. A capture row identifies an entry by
            // its key alone.
            driver.execute(null, """
                |CREATE TABLE global_settings (
                |    key        TEXT    NOT NULL PRIMARY KEY,
                |    value      TEXT    NOT NULL,
                |    updated_at INTEGER NOT NULL
                |)
                """.trimMargin(), 0)
            // AUTOINCREMENT makes seq strictly increasing and never reused, even after rows are
            // deleted, so consumers can order changes and remember a last-seen seq. pk2 is filled
            // only for the two-part keys of feed_tags and the edge tables. heavy marks a row whose
            // content-bearing fields changed.
            driver.execute(null, """
                |CREATE TABLE sync_outbox (
                |    seq   INTEGER PRIMARY KEY AUTOINCREMENT,
                |    tbl   TEXT    NOT NULL,
                |    pk    TEXT    NOT NULL,
                |    pk2   TEXT,
                |    heavy INTEGER NOT NULL DEFAULT 0
                |)
                """.trimMargin(), 0)
            // CHECK (id = 1) allows a single row. Every capture trigger compares `(SELECT enabled
            // ... WHERE id = 1) = 1`. If that row is missing, the comparison yields NULL and
            // nothing is captured, which is why create and the migration both insert it.
            driver.execute(null, """
                |CREATE TABLE sync_capture (
                |    id           INTEGER PRIMARY KEY CHECK (id = 1),
                |    enabled      INTEGER NOT NULL DEFAULT 0,
                |    full_pending INTEGER NOT NULL DEFAULT 0
                |)
                """.trimMargin(), 0)
            // Only the presence of rows is tested: while it holds any row, every capture trigger
            // except the feed edge one stays silent. The value of flag is never read in this file.
            driver.execute(null, """
                |CREATE TABLE sync_merging (
                |    flag INTEGER
                |)
                """.trimMargin(), 0)
            // The primary key on name makes each name present at most once.
            driver.execute(null, """
                |CREATE TABLE sync_applied (
                |    name TEXT NOT NULL PRIMARY KEY
                |)
                """.trimMargin(), 0)
            // Holds one seq per device. The primary key means each device has a single stored
            // position that is updated in place.
            driver.execute(null, """
                |CREATE TABLE sync_cursor (
                |    device TEXT    NOT NULL PRIMARY KEY,
                |    seq    INTEGER NOT NULL
                |)
                """.trimMargin(), 0)
            // Holds rowids of articles queued for reindexing. The primary key makes queuing the
            // same article twice fail instead of adding a duplicate.
            driver.execute(null, """
                |CREATE TABLE ks_search_pending (
                |    rowid INTEGER NOT NULL PRIMARY KEY
                |)
                """.trimMargin(), 0)
            // Keyed by article id text rather than rowid, unlike ks_search_pending.
            driver.execute(null, """
                |CREATE TABLE ks_search_awaiting_body (
                |    id TEXT NOT NULL PRIMARY KEY
                |)
                """.trimMargin(), 0)
            // The feed's folder assignment exactly as written, which can name a folder that is
            // missing, deleted or remapped. Nothing here references folders, so the value survives
            // whatever happens to that folder. feeds.folder_id only ever receives the resolved
            // value.
            driver.execute(null, """
                |CREATE TABLE ks_feed_folder_raw (
                |    feed_id           TEXT NOT NULL PRIMARY KEY,
                |    folder_updated_at INTEGER,
                |    folder_id         TEXT
                |)
                """.trimMargin(), 0)
            // Maps an old id to a new one per kind. The primary key allows one new_id per (kind,
            // old_id). Only rows whose kind is 'folder' affect folder resolution.
            driver.execute(null, """
                |CREATE TABLE ks_id_remap (
                |    kind   TEXT NOT NULL,
                |    old_id TEXT NOT NULL,
                |    new_id TEXT NOT NULL,
                |    PRIMARY KEY (kind, old_id)
                |)
                """.trimMargin(), 0)
            // Every column is part of the key, so a duplicate edge is rejected. An edge is only
            // ever inserted or rejected here, never updated, and only its insert is captured.
            driver.execute(null, """
                |CREATE TABLE ks_v2_edge (
                |    kind  TEXT NOT NULL,
                |    v2_id TEXT NOT NULL,
                |    id    TEXT NOT NULL,
                |    PRIMARY KEY (kind, v2_id, id)
                |)
                """.trimMargin(), 0)
            // WITHOUT ROWID stores the rows in primary-key order. (a, b) and (b, a) are distinct
            // keys, so the table records direction as written.
            driver.execute(null, """
                |CREATE TABLE ks_feed_edge (
                |    a TEXT NOT NULL,
                |    b TEXT NOT NULL,
                |    PRIMARY KEY (a, b)
                |) WITHOUT ROWID
                """.trimMargin(), 0)
            // A plain key/value table with no timestamps, and no capture trigger is defined on it.
            driver.execute(null, """
                |CREATE TABLE sync_state (
                |    key   TEXT NOT NULL PRIMARY KEY,
                |    value TEXT NOT NULL
                |)
                """.trimMargin(), 0)
            // Same layout as folders plus color and color_updated_at. Its capture trigger compares
            // every column, including updated_at and created_at.
            driver.execute(null, """
                |CREATE TABLE tags (
                |    id         TEXT    NOT NULL PRIMARY KEY,
                |    name       TEXT    NOT NULL,
                |    color      TEXT,
                |    sort_order INTEGER NOT NULL DEFAULT 0,
                |    deleted_at INTEGER,
                |    updated_at INTEGER NOT NULL,
                |    created_at INTEGER NOT NULL,
                |    name_updated_at       INTEGER,
                |    color_updated_at      INTEGER,
                |    sort_order_updated_at INTEGER,
                |    -- The id this row carried before the v2->v3 migration re-keyed it (TagFolderIdRekey). NULL for
                |    -- a row created after the migration. The sync merge links rows sharing it into one identity
                |    -- through its edge in ks_v2_edge (V2IdentitySql); the column itself decides nothing, and a merge
                |    -- keeps the greatest non-NULL value of the rows it folds together (see docs/db-schema.md).
                |    v2_id                 TEXT
                |)
                """.trimMargin(), 0)
            // The inner query swaps the raw folder id for its remap target, using one lookup and
            // without following a chain. The outer CASE keeps the target only if a live folder has
            // that id. Example: raw 'A', remap A→B, B live gives 'B'; if B is tombstoned, NULL; a
            // raw NULL gives NULL.
            driver.execute(null, """
                |CREATE VIEW ks_feed_folder_resolved AS
                |SELECT r.feed_id AS feed_id,
                |    CASE WHEN EXISTS (SELECT 1 FROM folders f WHERE f.id = r.target AND f.deleted_at IS NULL)
                |        THEN r.target END AS folder_id,
                |    r.folder_updated_at AS folder_updated_at
                |FROM (
                |    SELECT raw.feed_id AS feed_id, raw.folder_updated_at AS folder_updated_at,
                |        COALESCE((SELECT m.new_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.old_id = raw.folder_id),
                |            raw.folder_id) AS target
                |    FROM ks_feed_folder_raw raw
                |) r
                """.trimMargin(), 0)
            // These single-column indexes serve lookups by feed and by the read and starred flags.
            driver.execute(null, "CREATE INDEX idx_articles_feed_id    ON articles(feed_id)", 0)
            driver.execute(null, "CREATE INDEX idx_articles_is_read    ON articles(is_read)", 0)
            driver.execute(null, "CREATE INDEX idx_articles_is_starred ON articles(is_starred)", 0)
            // The column order and directions match a newest-first listing. id is the last
            // tiebreak, which gives a total order when two rows share both timestamps.
            driver.execute(null,
                "CREATE INDEX idx_articles_published  ON articles(published_at DESC, created_at DESC, id DESC)", 0)
            // Fires only when url really changes; IS NOT treats NULL as a value. It clears both
            // validators so the next fetch of the new URL is unconditional. The extra WHERE skips
            // rows that hold none, and error_count and last_error are left untouched.
            driver.execute(null, """
                |CREATE TRIGGER ks_fetch_state_validators_url_change AFTER UPDATE ON feeds
                |WHEN old.url IS NOT new.url
                |BEGIN
                |    UPDATE feed_fetch_state SET etag = NULL, last_modified = NULL
                |    WHERE feed_id = new.id AND (etag IS NOT NULL OR last_modified IS NOT NULL);
                |END
                """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX folders_name ON folders(name)", 0)
            // Every feed insert is logged while capture is on. Each capture row records only the
            // table and key, never the column values.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_feeds_insert AFTER INSERT ON feeds
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('feeds', new.id);
                |END
                """.trimMargin(), 0)
            // Lists the synced feeds columns. folder_id, folder_updated_at, updated_at and
            // created_at are absent, so changing only those logs nothing. Folder moves reach the
            // outbox through ks_capture_feed_folder_raw_update instead, and the resolve triggers'
            // writes to feeds stay silent.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_feeds_update AFTER UPDATE ON feeds
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |    AND (old.id IS NOT new.id
                |        OR old.url IS NOT new.url
                |        OR old.site_url IS NOT new.site_url
                |        OR old.title IS NOT new.title
                |        OR old.description IS NOT new.description
                |        OR old.favicon_url IS NOT new.favicon_url
                |        OR old.custom_title IS NOT new.custom_title
                |        OR old.deleted_at IS NOT new.deleted_at
                |        OR old.sort_order IS NOT new.sort_order
                |        OR old.sort_order_updated_at IS NOT new.sort_order_updated_at
                |        OR old.custom_title_updated_at IS NOT new.custom_title_updated_at
                |        OR old.deleted_updated_at IS NOT new.deleted_updated_at)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('feeds', new.id);
                |END
                """.trimMargin(), 0)
            // Logs a folder change under tbl 'feeds' with the feed id. The outbox then carries the
            // raw assignment rather than the resolved one. Inserts into the register are not
            // captured here.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_feed_folder_raw_update AFTER UPDATE ON ks_feed_folder_raw
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |    AND (old.feed_id IS NOT new.feed_id
                |        OR old.folder_id IS NOT new.folder_id
                |        OR old.folder_updated_at IS NOT new.folder_updated_at)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('feeds', new.feed_id);
                |END
                """.trimMargin(), 0)
            // A new article is always logged with heavy = 1, since its whole body is new.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_articles_insert AFTER INSERT ON articles
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk, heavy) VALUES ('articles', new.id, 1);
                |END
                """.trimMargin(), 0)
            // Column changes outside the list, such as search_text or updated_at, are ignored.
            // cached_at counts only when its integer quotient by 86400000 changes: 100 to 5000
            // gives 0 and 0, not logged; 100 to 86400100 gives 0 and 1, logged. heavy is 1 only
            // when a body field changed, so marking an article read logs heavy 0.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_articles_update AFTER UPDATE ON articles
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |    AND (old.content IS NOT new.content
                |        OR old.summary IS NOT new.summary
                |        OR old.title IS NOT new.title
                |        OR old.url IS NOT new.url
                |        OR old.author IS NOT new.author
                |        OR old.published_at IS NOT new.published_at
                |        OR old.thumbnail_url IS NOT new.thumbnail_url
                |        OR old.body_updated_at IS NOT new.body_updated_at
                |        OR old.is_read IS NOT new.is_read
                |        OR old.read_at IS NOT new.read_at
                |        OR old.is_starred IS NOT new.is_starred
                |        OR old.starred_at IS NOT new.starred_at
                |        OR old.deleted_at IS NOT new.deleted_at
                |        OR old.deleted_updated_at IS NOT new.deleted_updated_at
                |        OR old.cached_at / 86400000 IS NOT new.cached_at / 86400000)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk, heavy) VALUES ('articles', new.id,
                |        CASE WHEN old.content IS NOT new.content
                |            OR old.summary IS NOT new.summary
                |            OR old.title IS NOT new.title
                |            OR old.url IS NOT new.url
                |            OR old.author IS NOT new.author
                |            OR old.published_at IS NOT new.published_at
                |            OR old.thumbnail_url IS NOT new.thumbnail_url
                |            OR old.body_updated_at IS NOT new.body_updated_at
                |        THEN 1 ELSE 0 END);
                |END
                """.trimMargin(), 0)
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_tags_insert AFTER INSERT ON tags
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('tags', new.id);
                |END
                """.trimMargin(), 0)
            // Unlike feeds, tags compare updated_at and created_at too, so touching only
            // updated_at still produces an outbox row.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_tags_update AFTER UPDATE ON tags
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |    AND (old.id IS NOT new.id
                |        OR old.name IS NOT new.name
                |        OR old.color IS NOT new.color
                |        OR old.sort_order IS NOT new.sort_order
                |        OR old.deleted_at IS NOT new.deleted_at
                |        OR old.updated_at IS NOT new.updated_at
                |        OR old.created_at IS NOT new.created_at
                |        OR old.name_updated_at IS NOT new.name_updated_at
                |        OR old.color_updated_at IS NOT new.color_updated_at
                |        OR old.sort_order_updated_at IS NOT new.sort_order_updated_at)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('tags', new.id);
                |END
                """.trimMargin(), 0)
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_folders_insert AFTER INSERT ON folders
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('folders', new.id);
                |END
                """.trimMargin(), 0)
            // Compares every folders column except v2_id. Changing only v2_id logs nothing.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_folders_update AFTER UPDATE ON folders
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |    AND (old.id IS NOT new.id
                |        OR old.name IS NOT new.name
                |        OR old.sort_order IS NOT new.sort_order
                |        OR old.deleted_at IS NOT new.deleted_at
                |        OR old.updated_at IS NOT new.updated_at
                |        OR old.created_at IS NOT new.created_at
                |        OR old.name_updated_at IS NOT new.name_updated_at
                |        OR old.sort_order_updated_at IS NOT new.sort_order_updated_at)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('folders', new.id);
                |END
                """.trimMargin(), 0)
            // Uses pk2 for the tag id because the row's key has two parts.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_feed_tags_insert AFTER INSERT ON feed_tags
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk, pk2) VALUES ('feed_tags', new.feed_id, new.tag_id);
                |END
                """.trimMargin(), 0)
            // Soft removal via deleted_at, or a re-timestamp, is logged under the same pair.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_feed_tags_update AFTER UPDATE ON feed_tags
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |    AND (old.feed_id IS NOT new.feed_id
                |        OR old.tag_id IS NOT new.tag_id
                |        OR old.deleted_at IS NOT new.deleted_at
                |        OR old.updated_at IS NOT new.updated_at)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk, pk2) VALUES ('feed_tags', new.feed_id, new.tag_id);
                |END
                """.trimMargin(), 0)
            // Settings are logged by key, so the outbox identifies a setting by its key string.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_global_settings_insert AFTER INSERT ON global_settings
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('global_settings', new.key);
                |END
                """.trimMargin(), 0)
            // A write that stores the same value and the same updated_at logs nothing.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_global_settings_update AFTER UPDATE ON global_settings
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |    AND (old.key IS NOT new.key
                |        OR old.value IS NOT new.value
                |        OR old.updated_at IS NOT new.updated_at)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk) VALUES ('global_settings', new.key);
                |END
                """.trimMargin(), 0)
            // kind 'folder' goes to folder_v2_edges. Any other kind, not only 'tag', is logged as
            // tag_v2_edges.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_v2_edge_insert AFTER INSERT ON ks_v2_edge
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk, pk2)
                |    VALUES (CASE new.kind WHEN 'folder' THEN 'folder_v2_edges' ELSE 'tag_v2_edges' END, new.v2_id, new.id);
                |END
                """.trimMargin(), 0)
            // Gated only on sync_capture.enabled: unlike every other capture trigger, it still
            // logs while sync_merging holds rows.
            driver.execute(null, """
                |CREATE TRIGGER ks_capture_feed_edge_insert AFTER INSERT ON ks_feed_edge
                |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1
                |BEGIN
                |    INSERT INTO sync_outbox (tbl, pk, pk2) VALUES ('feed_edges', new.a, new.b);
                |END
                """.trimMargin(), 0)
            // Runs for every new feed whether or not capture is on. It copies the feed's folder
            // fields into the raw register, and that insert then runs
            // ks_feed_folder_resolve_raw_insert.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_raw_init AFTER INSERT ON feeds
                |BEGIN
                |    INSERT INTO ks_feed_folder_raw (feed_id, folder_updated_at, folder_id)
                |    VALUES (new.id, new.folder_updated_at, new.folder_id);
                |END
                """.trimMargin(), 0)
            // Rewrites the feed's folder fields from the view. The EXISTS guard skips the UPDATE
            // when both already match. No redundant write is made, and the AFTER UPDATE triggers
            // on feeds stay idle for that row.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_resolve_raw_insert AFTER INSERT ON ks_feed_folder_raw
                |BEGIN
                |    UPDATE feeds SET
                |        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),
                |        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)
                |    WHERE id = new.feed_id
                |        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id
                |            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));
                |END
                """.trimMargin(), 0)
            // Same reconciliation as the insert case, run after any update of the raw register.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_resolve_raw_update AFTER UPDATE ON ks_feed_folder_raw
                |BEGIN
                |    UPDATE feeds SET
                |        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),
                |        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)
                |    WHERE id = new.feed_id
                |        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id
                |            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));
                |END
                """.trimMargin(), 0)
            // Fires only when the tombstone state flips. (old IS NULL) IS NOT (new IS NULL) is
            // true for NULL to 5, but false for 5 to 7. It then re-resolves feeds whose raw id is
            // this folder or an old id remapped to it.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_resolve_folder AFTER UPDATE OF deleted_at ON folders
                |WHEN (old.deleted_at IS NULL) IS NOT (new.deleted_at IS NULL)
                |BEGIN
                |    UPDATE feeds SET
                |        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),
                |        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)
                |    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = new.id
                |            OR r.folder_id IN (SELECT m.old_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.new_id = new.id))
                |        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id
                |            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));
                |END
                """.trimMargin(), 0)
            // A folder arriving later, for example from a merge, is picked up by feeds whose raw
            // id or remapped id names it. Those feeds had resolved to NULL until then.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_resolve_folder_insert AFTER INSERT ON folders
                |BEGIN
                |    UPDATE feeds SET
                |        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),
                |        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)
                |    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = new.id
                |            OR r.folder_id IN (SELECT m.old_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.new_id = new.id))
                |        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id
                |            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));
                |END
                """.trimMargin(), 0)
            // Only feeds whose raw id equals the new old_id can change. Their target moves from
            // old_id to new_id.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_resolve_remap_insert AFTER INSERT ON ks_id_remap
                |WHEN new.kind = 'folder'
                |BEGIN
                |    UPDATE feeds SET
                |        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),
                |        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)
                |    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = new.old_id)
                |        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id
                |            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));
                |END
                """.trimMargin(), 0)
            // Checks feeds on both the previous and the new old_id, since an update can move the
            // mapping off one id and onto another.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_resolve_remap_update AFTER UPDATE ON ks_id_remap
                |WHEN old.kind = 'folder' OR new.kind = 'folder'
                |BEGIN
                |    UPDATE feeds SET
                |        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),
                |        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)
                |    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id IN (old.old_id, new.old_id))
                |        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id
                |            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));
                |END
                """.trimMargin(), 0)
            // With the mapping gone, affected feeds resolve against their raw id again. That raw
            // id leads to a live folder only if one exists under that id.
            driver.execute(null, """
                |CREATE TRIGGER ks_feed_folder_resolve_remap_delete AFTER DELETE ON ks_id_remap
                |WHEN old.kind = 'folder'
                |BEGIN
                |    UPDATE feeds SET
                |        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),
                |        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)
                |    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = old.old_id)
                |        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id
                |            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));
                |END
                """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX tags_name ON tags(name)", 0)
            // Capture starts disabled. Nothing is logged until some other code sets enabled to 1
            // on this row.
            driver.execute(null, "INSERT INTO sync_capture (id, enabled, full_pending) VALUES (1, 0, 0)", 0)
            return QueryResult.Unit
        }

        // Splits the version range at each callback so that each callback sees the database at
        // exactly afterVersion + 1. Example: 1 to 3 with one callback after 1 runs
        // migrateInternal(1, 2), then the callback, then migrateInternal(2, 3).
        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion,
        ): QueryResult.Value<Unit> {
            // Marks the version the database has reached so far; each step continues from here.
            var lastVersion = oldVersion

            // The filter reads lastVersion before the loop changes it, so callbacks below
            // oldVersion or at or past newVersion are dropped. For two callbacks at the same
            // afterVersion, the second calls migrateInternal(v+1, v+1), which runs no block.
            callbacks.filter { it.afterVersion in lastVersion..< newVersion }.sortedBy { it.afterVersion }.forEach {
                    callback ->
                migrateInternal(driver, lastVersion, callback.afterVersion + 1)
                // Runs only after the steps up to afterVersion + 1 have been applied.
                callback.block(driver)
                // The next step starts from the version just reached, so no block runs twice.
                lastVersion = callback.afterVersion + 1
            }

            // Covers the versions after the last callback, or the whole range when there are none.
            if (lastVersion < newVersion) {
                migrateInternal(driver, lastVersion, newVersion)
            }

            return QueryResult.Unit
        }

        // Each block runs when the interval from oldVersion to newVersion crosses its target
        // version. Calling with (1, 3) therefore runs both blocks in order, while (2, 3) runs only
        // the second.
        private fun migrateInternal(driver: SqlDriver, oldVersion: Long, newVersion: Long): QueryResult.Value<Unit> {
            // Takes a version-1 database to version 2. It only adds the two nullable tombstone
            // columns, so existing articles stay live.
            if (oldVersion <= 1L && newVersion > 1L) {
                driver.execute(null, "ALTER TABLE articles ADD COLUMN deleted_at INTEGER", 0)
                driver.execute(null, "ALTER TABLE articles ADD COLUMN deleted_updated_at INTEGER", 0)
            }
            // Takes a version-2 database to version 3. The steps are ordered: data is copied out
            // before columns or tables are dropped. Every trigger is installed after its tables,
            // the resolve triggers before the raw register is seeded, and the validator trigger
            // last.
            if (oldVersion <= 2L && newVersion > 2L) {
                // The fetch validators and error state move out of `feeds` into their own `feed_fetch_state`
                // table: create it, copy the old columns over, then drop them from `feeds`.
                driver.execute(null, """
                    |CREATE TABLE feed_fetch_state (
                    |    feed_id       TEXT    NOT NULL PRIMARY KEY REFERENCES feeds(id),
                    |    etag          TEXT,
                    |    last_modified TEXT,
                    |    error_count   INTEGER NOT NULL DEFAULT 0,
                    |    last_error    TEXT
                    |)
                    """.trimMargin(), 0)
                // Every feed gets a fetch-state row, so afterwards feeds and feed_fetch_state hold
                // the same set of ids.
                driver.execute(null, """
                    |INSERT INTO feed_fetch_state (feed_id, etag, last_modified, error_count, last_error)
                    |SELECT id, etag, last_modified, error_count, last_error FROM feeds
                    """.trimMargin(), 0)
                // Runs only after the copy above; dropping first would lose the validators and
                // error state.
                driver.execute(null, "ALTER TABLE feeds DROP COLUMN etag", 0)
                driver.execute(null, "ALTER TABLE feeds DROP COLUMN last_modified", 0)
                driver.execute(null, "ALTER TABLE feeds DROP COLUMN error_count", 0)
                driver.execute(null, "ALTER TABLE feeds DROP COLUMN last_error", 0)
                // --- Per-field timestamps: stash folder and tag membership in staging tables, rebuild
                // `folders`/`tags` with timestamps and v2_id, then restore the membership. ---
                driver.execute(null, """
                    CREATE TABLE migration_feed_folder (feed_id TEXT NOT NULL PRIMARY KEY, folder_id TEXT NOT NULL)
                    """.trimIndent(), 0)
                // Stashes only assignments to folders that exist. A feed whose folder_id names a
                // missing folder keeps that value in feeds and is not stashed.
                driver.execute(null, """
                    INSERT INTO migration_feed_folder (feed_id, folder_id)
                    SELECT id, folder_id FROM feeds
                    WHERE folder_id IS NOT NULL AND EXISTS (SELECT 1 FROM folders f WHERE f.id = feeds.folder_id)
                    """.trimIndent(), 0)
                // Clears the references to folders before the table is rebuilt. With foreign key
                // enforcement on, dropping a parent table that is still referenced fails.
                driver.execute(null, """
                    UPDATE feeds SET folder_id = NULL
                    WHERE EXISTS (SELECT 1 FROM folders f WHERE f.id = feeds.folder_id)
                    """.trimIndent(), 0)
                driver.execute(null, """
                    CREATE TABLE migration_feed_tags (
                        feed_id    TEXT    NOT NULL,
                        tag_id     TEXT    NOT NULL,
                        deleted_at INTEGER,
                        updated_at INTEGER NOT NULL,
                        PRIMARY KEY (feed_id, tag_id)
                    )
                    """.trimIndent(), 0)
                // Same treatment for tag membership: pairs whose tag exists are copied out with
                // their tombstones and timestamps.
                driver.execute(null, """
                    INSERT INTO migration_feed_tags (feed_id, tag_id, deleted_at, updated_at)
                    SELECT feed_id, tag_id, deleted_at, updated_at FROM feed_tags
                    WHERE EXISTS (SELECT 1 FROM tags t WHERE t.id = feed_tags.tag_id)
                    """.trimIndent(), 0)
                // Removes those pairs so no feed_tags row references tags during the rebuild.
                // Pairs naming a missing tag stay in place.
                driver.execute(null, """
                    DELETE FROM feed_tags WHERE EXISTS (SELECT 1 FROM tags t WHERE t.id = feed_tags.tag_id)
                    """.trimIndent(), 0)
                // The rebuild adds name_updated_at, sort_order_updated_at and v2_id.
                driver.execute(null, """
                    CREATE TABLE folders_new (
                        id         TEXT    NOT NULL PRIMARY KEY,
                        name       TEXT    NOT NULL,
                        sort_order INTEGER NOT NULL DEFAULT 0,
                        deleted_at INTEGER,
                        updated_at INTEGER NOT NULL,
                        created_at INTEGER NOT NULL,
                        name_updated_at       INTEGER,
                        sort_order_updated_at INTEGER,
                        v2_id                 TEXT
                    )
                    """.trimIndent(), 0)
                // Both new per-field timestamps start at the row's updated_at, and v2_id starts as
                // the row's own id. A folder with id 'x' and updated_at 50 becomes name_updated_at
                // 50, sort_order_updated_at 50, v2_id 'x'.
                driver.execute(null, """
                    INSERT INTO folders_new (id, name, sort_order, deleted_at, updated_at, created_at, name_updated_at, sort_order_updated_at, v2_id)
                    SELECT id, name, sort_order, deleted_at, updated_at, created_at, updated_at, updated_at, id FROM folders
                    """.trimIndent(), 0)
                // Dropping the old table also drops its indexes, which are recreated once both
                // rebuilds are done.
                driver.execute(null, "DROP TABLE folders", 0)
                driver.execute(null, "ALTER TABLE folders_new RENAME TO folders", 0)
                driver.execute(null, """
                    CREATE TABLE tags_new (
                        id         TEXT    NOT NULL PRIMARY KEY,
                        name       TEXT    NOT NULL,
                        color      TEXT,
                        sort_order INTEGER NOT NULL DEFAULT 0,
                        deleted_at INTEGER,
                        updated_at INTEGER NOT NULL,
                        created_at INTEGER NOT NULL,
                        name_updated_at       INTEGER,
                        color_updated_at      INTEGER,
                        sort_order_updated_at INTEGER,
                        v2_id                 TEXT
                    )
                    """.trimIndent(), 0)
                // Seeds the three tag timestamps from updated_at and v2_id from id, as for
                // folders.
                driver.execute(null, """
                    INSERT INTO tags_new (id, name, color, sort_order, deleted_at, updated_at, created_at, name_updated_at, color_updated_at, sort_order_updated_at, v2_id)
                    SELECT id, name, color, sort_order, deleted_at, updated_at, created_at, updated_at, updated_at, updated_at, id FROM tags
                    """.trimIndent(), 0)
                driver.execute(null, "DROP TABLE tags", 0)
                driver.execute(null, "ALTER TABLE tags_new RENAME TO tags", 0)
                // Restores only the pairs whose feed still exists, keeping their deleted_at and
                // updated_at.
                driver.execute(null, """
                    INSERT INTO feed_tags (feed_id, tag_id, deleted_at, updated_at)
                    SELECT w.feed_id, w.tag_id, w.deleted_at, w.updated_at FROM migration_feed_tags w
                    WHERE EXISTS (SELECT 1 FROM feeds mf WHERE mf.id = w.feed_id)
                    """.trimIndent(), 0)
                // Restores folder assignments before the raw register is created. The seed further
                // down then reads the restored values.
                driver.execute(null, """
                    UPDATE feeds SET folder_id = w.folder_id FROM migration_feed_folder w WHERE w.feed_id = feeds.id
                    """.trimIndent(), 0)
                driver.execute(null, "DROP TABLE migration_feed_tags", 0)
                driver.execute(null, "DROP TABLE migration_feed_folder", 0)
                // Recreates the name indexes lost when folders and tags were dropped.
                driver.execute(null, "CREATE INDEX tags_name ON tags(name)", 0)
                driver.execute(null, "CREATE INDEX folders_name ON folders(name)", 0)
                // --- body_updated_at, seeded from updated_at ---
                driver.execute(null, "ALTER TABLE articles ADD COLUMN body_updated_at INTEGER", 0)
                // Existing articles get body_updated_at equal to updated_at, so none is left NULL.
                driver.execute(null, "UPDATE articles SET body_updated_at = updated_at", 0)
                // Clear stars on tombstoned articles, moving starred_at up to the later of itself and the
                // delete time.
                driver.execute(null, """
                    UPDATE articles
                    SET is_starred = 0,
                        starred_at = MAX(COALESCE(starred_at, 0), COALESCE(deleted_updated_at, 0))
                    WHERE is_starred = 1 AND deleted_at IS NOT NULL
                    """.trimIndent(), 0)
                // --- The capturing change-log: outbox + capture slot + merging guard + bookkeeping ---
                driver.execute(null, """
                    CREATE TABLE sync_outbox (
                        seq   INTEGER PRIMARY KEY AUTOINCREMENT,
                        tbl   TEXT    NOT NULL,
                        pk    TEXT    NOT NULL,
                        pk2   TEXT,
                        heavy INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent(), 0)
                // Same singleton as in create. The row is inserted right away with capture off, so
                // none of the migration's own writes are logged.
                driver.execute(null, """
                    CREATE TABLE sync_capture (
                        id           INTEGER PRIMARY KEY CHECK (id = 1),
                        enabled      INTEGER NOT NULL DEFAULT 0,
                        full_pending INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent(), 0)
                // Until this row exists, every capture trigger's condition evaluates to NULL.
                driver.execute(null, "INSERT INTO sync_capture (id, enabled, full_pending) VALUES (1, 0, 0)", 0)
                // The remaining sync and search tables match their create counterparts.
                driver.execute(null, "CREATE TABLE sync_merging (\n    flag INTEGER\n)", 0)
                driver.execute(null, "CREATE TABLE sync_applied (\n    name TEXT NOT NULL PRIMARY KEY\n)", 0)
                driver.execute(null, "CREATE TABLE sync_cursor (\n    device TEXT    NOT NULL PRIMARY KEY,\n    seq    INTEGER NOT NULL\n)", 0)
                driver.execute(null, "CREATE TABLE ks_search_pending (\n    rowid INTEGER NOT NULL PRIMARY KEY\n)", 0)
                driver.execute(null, "CREATE TABLE ks_search_awaiting_body (\n    id TEXT NOT NULL PRIMARY KEY\n)", 0)
                // --- The raw feed-folder register, the id remap and the view resolving them, device-local ---
                driver.execute(null, """
                    CREATE TABLE ks_feed_folder_raw (
                        feed_id           TEXT NOT NULL PRIMARY KEY,
                        folder_updated_at INTEGER,
                        folder_id         TEXT
                    )
                    """.trimIndent(), 0)
                // Created before the view, which queries it.
                driver.execute(null, """
                    CREATE TABLE ks_id_remap (
                        kind   TEXT NOT NULL,
                        old_id TEXT NOT NULL,
                        new_id TEXT NOT NULL,
                        PRIMARY KEY (kind, old_id)
                    )
                    """.trimIndent(), 0)
                // Must be created after ks_feed_folder_raw, ks_id_remap and the rebuilt folders
                // table, since the resolve triggers read through it.
                driver.execute(null, """
                    CREATE VIEW ks_feed_folder_resolved AS
                    SELECT r.feed_id AS feed_id,
                        CASE WHEN EXISTS (SELECT 1 FROM folders f WHERE f.id = r.target AND f.deleted_at IS NULL)
                            THEN r.target END AS folder_id,
                        r.folder_updated_at AS folder_updated_at
                    FROM (
                        SELECT raw.feed_id AS feed_id, raw.folder_updated_at AS folder_updated_at,
                            COALESCE((SELECT m.new_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.old_id = raw.folder_id),
                                raw.folder_id) AS target
                        FROM ks_feed_folder_raw raw
                    ) r
                    """.trimIndent(), 0)
                // --- Folder/tag identity edges, one (kind, v2_id, id) row each, device-local ---
                driver.execute(null, "CREATE TABLE ks_v2_edge (\n    kind  TEXT NOT NULL,\n    v2_id TEXT NOT NULL,\n    id    TEXT NOT NULL,\n    PRIMARY KEY (kind, v2_id, id)\n)", 0)
                // --- The feed-relation edges, one row per endpoint pair, device-local ---
                driver.execute(null, "CREATE TABLE ks_feed_edge (\n    a TEXT NOT NULL,\n    b TEXT NOT NULL,\n    PRIMARY KEY (a, b)\n) WITHOUT ROWID", 0)
                // Queue for reindexing the articles whose search_text still holds their raw content or summary.
                driver.execute(null, """
                    |INSERT INTO ks_search_pending (rowid)
                    |SELECT rowid FROM articles
                    |WHERE (content IS NOT NULL AND search_text = content)
                    |   OR (content IS NULL AND summary IS NOT NULL AND search_text = summary)
                    """.trimMargin(), 0)
                // --- Install the capture triggers. ---
                driver.execute(null, "CREATE TRIGGER ks_capture_feeds_insert AFTER INSERT ON feeds\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk) VALUES ('feeds', new.id);\nEND", 0)
                // The capture triggers are identical to the ones in create. Because
                // sync_capture.enabled is 0, they log nothing during the rest of the migration.
                driver.execute(null, """
                    |CREATE TRIGGER ks_capture_feeds_update AFTER UPDATE ON feeds
                    |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                    |    AND (old.id IS NOT new.id
                    |        OR old.url IS NOT new.url
                    |        OR old.site_url IS NOT new.site_url
                    |        OR old.title IS NOT new.title
                    |        OR old.description IS NOT new.description
                    |        OR old.favicon_url IS NOT new.favicon_url
                    |        OR old.custom_title IS NOT new.custom_title
                    |        OR old.deleted_at IS NOT new.deleted_at
                    |        OR old.sort_order IS NOT new.sort_order
                    |        OR old.sort_order_updated_at IS NOT new.sort_order_updated_at
                    |        OR old.custom_title_updated_at IS NOT new.custom_title_updated_at
                    |        OR old.deleted_updated_at IS NOT new.deleted_updated_at)
                    |BEGIN
                    |    INSERT INTO sync_outbox (tbl, pk) VALUES ('feeds', new.id);
                    |END
                    """.trimMargin(), 0)
                // Only updates of the register are captured, so the seed insert below adds nothing
                // to the outbox.
                driver.execute(null, "CREATE TRIGGER ks_capture_feed_folder_raw_update AFTER UPDATE ON ks_feed_folder_raw\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\n    AND (old.feed_id IS NOT new.feed_id\n        OR old.folder_id IS NOT new.folder_id\n        OR old.folder_updated_at IS NOT new.folder_updated_at)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk) VALUES ('feeds', new.feed_id);\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_capture_articles_insert AFTER INSERT ON articles\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk, heavy) VALUES ('articles', new.id, 1);\nEND", 0)
                driver.execute(null, """
                    |CREATE TRIGGER ks_capture_articles_update AFTER UPDATE ON articles
                    |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                    |    AND (old.content IS NOT new.content
                    |        OR old.summary IS NOT new.summary
                    |        OR old.title IS NOT new.title
                    |        OR old.url IS NOT new.url
                    |        OR old.author IS NOT new.author
                    |        OR old.published_at IS NOT new.published_at
                    |        OR old.thumbnail_url IS NOT new.thumbnail_url
                    |        OR old.body_updated_at IS NOT new.body_updated_at
                    |        OR old.is_read IS NOT new.is_read
                    |        OR old.read_at IS NOT new.read_at
                    |        OR old.is_starred IS NOT new.is_starred
                    |        OR old.starred_at IS NOT new.starred_at
                    |        OR old.deleted_at IS NOT new.deleted_at
                    |        OR old.deleted_updated_at IS NOT new.deleted_updated_at
                    |        OR old.cached_at / 86400000 IS NOT new.cached_at / 86400000)
                    |BEGIN
                    |    INSERT INTO sync_outbox (tbl, pk, heavy) VALUES ('articles', new.id,
                    |        CASE WHEN old.content IS NOT new.content
                    |            OR old.summary IS NOT new.summary
                    |            OR old.title IS NOT new.title
                    |            OR old.url IS NOT new.url
                    |            OR old.author IS NOT new.author
                    |            OR old.published_at IS NOT new.published_at
                    |            OR old.thumbnail_url IS NOT new.thumbnail_url
                    |            OR old.body_updated_at IS NOT new.body_updated_at
                    |        THEN 1 ELSE 0 END);
                    |END
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE TRIGGER ks_capture_tags_insert AFTER INSERT ON tags\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk) VALUES ('tags', new.id);\nEND", 0)
                driver.execute(null, """
                    |CREATE TRIGGER ks_capture_tags_update AFTER UPDATE ON tags
                    |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                    |    AND (old.id IS NOT new.id
                    |        OR old.name IS NOT new.name
                    |        OR old.color IS NOT new.color
                    |        OR old.sort_order IS NOT new.sort_order
                    |        OR old.deleted_at IS NOT new.deleted_at
                    |        OR old.updated_at IS NOT new.updated_at
                    |        OR old.created_at IS NOT new.created_at
                    |        OR old.name_updated_at IS NOT new.name_updated_at
                    |        OR old.color_updated_at IS NOT new.color_updated_at
                    |        OR old.sort_order_updated_at IS NOT new.sort_order_updated_at)
                    |BEGIN
                    |    INSERT INTO sync_outbox (tbl, pk) VALUES ('tags', new.id);
                    |END
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE TRIGGER ks_capture_folders_insert AFTER INSERT ON folders\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk) VALUES ('folders', new.id);\nEND", 0)
                driver.execute(null, """
                    |CREATE TRIGGER ks_capture_folders_update AFTER UPDATE ON folders
                    |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                    |    AND (old.id IS NOT new.id
                    |        OR old.name IS NOT new.name
                    |        OR old.sort_order IS NOT new.sort_order
                    |        OR old.deleted_at IS NOT new.deleted_at
                    |        OR old.updated_at IS NOT new.updated_at
                    |        OR old.created_at IS NOT new.created_at
                    |        OR old.name_updated_at IS NOT new.name_updated_at
                    |        OR old.sort_order_updated_at IS NOT new.sort_order_updated_at)
                    |BEGIN
                    |    INSERT INTO sync_outbox (tbl, pk) VALUES ('folders', new.id);
                    |END
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE TRIGGER ks_capture_feed_tags_insert AFTER INSERT ON feed_tags\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk, pk2) VALUES ('feed_tags', new.feed_id, new.tag_id);\nEND", 0)
                driver.execute(null, """
                    |CREATE TRIGGER ks_capture_feed_tags_update AFTER UPDATE ON feed_tags
                    |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                    |    AND (old.feed_id IS NOT new.feed_id
                    |        OR old.tag_id IS NOT new.tag_id
                    |        OR old.deleted_at IS NOT new.deleted_at
                    |        OR old.updated_at IS NOT new.updated_at)
                    |BEGIN
                    |    INSERT INTO sync_outbox (tbl, pk, pk2) VALUES ('feed_tags', new.feed_id, new.tag_id);
                    |END
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE TRIGGER ks_capture_global_settings_insert AFTER INSERT ON global_settings\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk) VALUES ('global_settings', new.key);\nEND", 0)
                driver.execute(null, """
                    |CREATE TRIGGER ks_capture_global_settings_update AFTER UPDATE ON global_settings
                    |WHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)
                    |    AND (old.key IS NOT new.key
                    |        OR old.value IS NOT new.value
                    |        OR old.updated_at IS NOT new.updated_at)
                    |BEGIN
                    |    INSERT INTO sync_outbox (tbl, pk) VALUES ('global_settings', new.key);
                    |END
                    """.trimMargin(), 0)
                driver.execute(null, "CREATE TRIGGER ks_capture_v2_edge_insert AFTER INSERT ON ks_v2_edge\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1 AND NOT EXISTS (SELECT 1 FROM sync_merging)\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk, pk2)\n    VALUES (CASE new.kind WHEN 'folder' THEN 'folder_v2_edges' ELSE 'tag_v2_edges' END, new.v2_id, new.id);\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_capture_feed_edge_insert AFTER INSERT ON ks_feed_edge\nWHEN (SELECT enabled FROM sync_capture WHERE id = 1) = 1\nBEGIN\n    INSERT INTO sync_outbox (tbl, pk, pk2) VALUES ('feed_edges', new.a, new.b);\nEND", 0)
                // --- Install the resolved-register triggers, then seed the raw register from the existing feeds.
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_raw_init AFTER INSERT ON feeds\nBEGIN\n    INSERT INTO ks_feed_folder_raw (feed_id, folder_updated_at, folder_id)\n    VALUES (new.id, new.folder_updated_at, new.folder_id);\nEND", 0)
                // The resolve triggers are installed before the seed so that each seeded row
                // immediately rewrites its feed's folder fields.
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_resolve_raw_insert AFTER INSERT ON ks_feed_folder_raw\nBEGIN\n    UPDATE feeds SET\n        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),\n        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)\n    WHERE id = new.feed_id\n        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id\n            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_resolve_raw_update AFTER UPDATE ON ks_feed_folder_raw\nBEGIN\n    UPDATE feeds SET\n        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),\n        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)\n    WHERE id = new.feed_id\n        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id\n            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_resolve_folder AFTER UPDATE OF deleted_at ON folders\nWHEN (old.deleted_at IS NULL) IS NOT (new.deleted_at IS NULL)\nBEGIN\n    UPDATE feeds SET\n        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),\n        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)\n    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = new.id\n            OR r.folder_id IN (SELECT m.old_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.new_id = new.id))\n        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id\n            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_resolve_folder_insert AFTER INSERT ON folders\nBEGIN\n    UPDATE feeds SET\n        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),\n        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)\n    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = new.id\n            OR r.folder_id IN (SELECT m.old_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.new_id = new.id))\n        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id\n            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_resolve_remap_insert AFTER INSERT ON ks_id_remap\nWHEN new.kind = 'folder'\nBEGIN\n    UPDATE feeds SET\n        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),\n        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)\n    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = new.old_id)\n        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id\n            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_resolve_remap_update AFTER UPDATE ON ks_id_remap\nWHEN old.kind = 'folder' OR new.kind = 'folder'\nBEGIN\n    UPDATE feeds SET\n        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),\n        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)\n    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id IN (old.old_id, new.old_id))\n        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id\n            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));\nEND", 0)
                driver.execute(null, "CREATE TRIGGER ks_feed_folder_resolve_remap_delete AFTER DELETE ON ks_id_remap\nWHEN old.kind = 'folder'\nBEGIN\n    UPDATE feeds SET\n        folder_id = (SELECT v.folder_id FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id),\n        folder_updated_at = (SELECT v.folder_updated_at FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id)\n    WHERE id IN (SELECT r.feed_id FROM ks_feed_folder_raw r WHERE r.folder_id = old.old_id)\n        AND EXISTS (SELECT 1 FROM ks_feed_folder_resolved v WHERE v.feed_id = feeds.id\n            AND (v.folder_id IS NOT feeds.folder_id OR v.folder_updated_at IS NOT feeds.folder_updated_at));\nEND", 0)
                // Keeps the folder id only when that folder exists, whether tombstoned or not.
                // Example: a feed on tombstoned folder 'F' stores 'F' raw and resolves to NULL in
                // feeds; a feed naming a missing folder stores NULL. Being an insert into the
                // register, this does not run ks_feed_folder_raw_init.
                driver.execute(null, """
                    |INSERT INTO ks_feed_folder_raw (feed_id, folder_updated_at, folder_id)
                    |SELECT f.id, f.folder_updated_at,
                    |    CASE WHEN EXISTS (SELECT 1 FROM folders d WHERE d.id = f.folder_id) THEN f.folder_id END
                    |FROM feeds f
                    """.trimMargin(), 0)
                // Clear a feed's fetch validators when its URL changes.
                driver.execute(null, """
                    |CREATE TRIGGER ks_fetch_state_validators_url_change AFTER UPDATE ON feeds
                    |WHEN old.url IS NOT new.url
                    |BEGIN
                    |    UPDATE feed_fetch_state SET etag = NULL, last_modified = NULL
                    |    WHERE feed_id = new.id AND (etag IS NOT NULL OR last_modified IS NOT NULL);
                    |END
                    """.trimMargin(), 0)
            }
            // Each block ends at its target version; callers move the stored version forward.
            return QueryResult.Unit
        }
    }
}
