/*
 * Merges feed ids that denote one feed into the smallest id of their group, using ordered SQL
 * statement lists run against a SQLite database with a `main` schema and, for the cloud pass, an
 * attached `cloud` schema. The steps share state through connection-scoped temp tables, and each
 * step relies on tables filled by the ones before it: `canonical` builds the feed map,
 * `articleCanonical` uses it to build the article map, and the cloud folds and the main rekey read
 * both. Every temp table is created if missing and then emptied, so a later pass on the same
 * connection starts clean. `mergeLocally` is the entry point that runs the cloud-free list through
 * a driver.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.SqlDriver

/**
 * Collapses a feed that appears under two ids into one canonical id, and
 * rekeys the feed's articles, tags, fetch state and outbox rows onto it.
 *
 * ## The pass, in order
 *
 * 1. **Record URL duplicates** into `ks_feed_edge`: two ids whose rows share
 *    a url denote one feed.
 * 2. **Canonical feed ids**: every id reachable through the edges and the
 *    recorded feed remaps maps to the smallest id in its component.
 * 3. **Article duplicates** (same canonical feed, same guid) map to the
 *    smallest article id, and their rows are folded with
 *    [RowFold.ARTICLE_ASSIGNMENTS].
 * 4. **Feed rekey**: payload onto the canonical row, `feed_tags` /
 *    `feed_fetch_state` / `articles.feed_id` rewritten to it, outbox rows
 *    rekeyed, the moves recorded, and only then the loser rows deleted.
 */
object FeedIdentitySql {

    /**
     * Temp tables that carry one pass's intermediate results from one statement to the next; they
     * live only as long as the connection.
     */
    private const val ARTICLE_NODE = "ks_article_identity_node"
    private const val ARTICLE_MAIN_FOLD = "ks_article_identity_main_fold"
    private const val ARTICLE_SURVIVOR = "ks_article_identity_survivor"
    private const val FEED_STASH = "ks_feed_identity_stash"
    private const val FEED_MOVE = "ks_feed_identity_move"
    private const val FEED_TAG_FOLD = "ks_feed_identity_feed_tag_fold"
    private const val ADJACENCY = "ks_feed_identity_adj"
    /**
     * Ids of cloud articles a rekey affects, and their folded replacements; `cloudArticles` reads
     * both in place of the raw cloud rows.
     */
    private const val CLOUD_ARTICLE_TOUCHED = "ks_cloud_article_touched"
    private const val CLOUD_ARTICLE_FOLDED = "ks_cloud_article_folded"

    /** Prefix a rekeyed feed's url is parked under, so it cannot clash with
     * its canonical row's url. */
    private const val REKEY_URL_PREFIX = "ks-rekey:"

    /**
     * Column order shared by the temp table DDL, the INSERT column lists and the SELECT lists, so
     * values line up by position.
     */
    private val FEED_COLUMNS = listOf(
        "id", "url", "site_url", "title", "description", "favicon_url", "custom_title",
        "folder_id", "deleted_at", "updated_at", "created_at",
        "sort_order", "folder_updated_at",
        "sort_order_updated_at", "custom_title_updated_at", "deleted_updated_at",
    )

    private val ARTICLE_COLUMNS = listOf(
        "id", "feed_id", "guid", "url", "title", "summary", "content", "author",
        "published_at", "thumbnail_url", "is_read", "read_at", "is_starred",
        "starred_at", "cached_at", "updated_at", "created_at", "deleted_at",
        "deleted_updated_at", "body_updated_at",
    )

    /** The feed row without its folder, which is kept in `ks_feed_folder_raw`. */
    private val FEED_ROW_COLUMNS = FEED_COLUMNS - setOf("folder_id", "folder_updated_at")

    /**
     * Public names of the canonical maps and the folded cloud feeds, so other code can read them
     * after a pass.
     */
    val FEED_CANON: String = V2IdentitySql.canonTable("feed")
    val ARTICLE_CANON: String = V2IdentitySql.canonTable("article")
    val CLOUD_FEEDS: String = V2IdentitySql.cloudTable("feeds")
    /**
     * Subquery that reads like `cloud.articles` after the fold: untouched cloud rows as they are,
     * plus the folded rows. Touched ids are left out of the first half, so no cloud row is read
     * both raw and folded. It is only meaningful once `cloudArticleFold` has filled its two
     * tables.
     */
    val cloudArticles =
        "(SELECT ${ARTICLE_COLUMNS.joinToString(", ") { "u.$it" }}" +
            " FROM cloud.articles u WHERE u.id NOT IN (SELECT id FROM $CLOUD_ARTICLE_TOUCHED)" +
            " UNION ALL SELECT ${ARTICLE_COLUMNS.joinToString(", ")}" +
            " FROM $CLOUD_ARTICLE_FOLDED)"

    /**
     * A column named exactly "id" becomes the text primary key, which the `ON CONFLICT(id)`
     * upserts into these tables depend on. Any other entry is passed through verbatim, so callers
     * can pass full definitions or a table constraint. Example: ("t", ["id", "url"]) gives "CREATE
     * TEMP TABLE IF NOT EXISTS t (id TEXT NOT NULL PRIMARY KEY, url)".
     */
    private fun tempTable(name: String, columns: List<String>): String {
        val ddl = columns.joinToString(", ") { if (it == "id") "id TEXT NOT NULL PRIMARY KEY" else it }
        return "CREATE TEMP TABLE IF NOT EXISTS $name ($ddl)"
    }

    /** Assignments a collision UPDATEs with -- the feed row's LWW groups plus
     * the earliest creation time. */
    private val feedRowFoldAssignments =
        (RowFold.FEED_ROW_GROUPS.flatMap(SyncLww::upsertAssignments) +
            listOf("created_at = MIN(created_at, excluded.created_at)")).joinToString(",\n    ")

    /**
     * One SET clause shared by the cloud and main article folds, so duplicates merge the same way
     * on both sides.
     */
    private val articleFoldAssignments =
        RowFold.ARTICLE_ASSIGNMENTS.joinToString(",\n    ")

    /**
     * Builds a select list in `ARTICLE_COLUMNS` order, with the caller's expressions for id and
     * feed_id, the `RowFold` expression for summary, and alias-qualified copies for the rest.
     * Example: ("c", "X", "Y") starts "X, Y, c.guid, c.url".
     */
    private fun articleSelect(alias: String, idExpr: String, feedIdExpr: String) =
        ARTICLE_COLUMNS.joinToString(", ") {
            when (it) {
                "id" -> idExpr
                "feed_id" -> feedIdExpr
                "summary" -> RowFold.articleSummary(alias)
                else -> "$alias.$it"
            }
        }

    /** Copy the fold onto the main row wherever the columns differ. */
    private fun mainFoldUpdate(): String {
        // The identity columns are left out; later UPDATEs rewrite id and feed_id through the
        // canonical maps.
        val columns = ARTICLE_COLUMNS - setOf("id", "feed_id", "guid")
        val assigned = columns.joinToString(", ") { "$it = f.$it" }
        // `IS NOT` treats NULL against a value as a difference, so a rewrite happens whenever any
        // folded value changes. Rows equal in every column are not touched.
        val differs = columns.joinToString(" OR ") { "f.$it IS NOT main.articles.$it" }
        return """
            UPDATE main.articles
            SET $assigned
            FROM $ARTICLE_MAIN_FOLD f
            WHERE f.id = main.articles.id
              AND ($differs)
        """.trimIndent()
    }

    /**
     * The first statement pairs cloud and main rows that share a url under different ids, and the
     * second pairs cloud rows with each other. Both write the pair as (smaller, larger). Pairs
     * found only within main are not looked for here.
     */
    private val recordUrlEdges = listOf(
        """
        INSERT OR IGNORE INTO main.ks_feed_edge (a, b)
        SELECT MIN(m.id, c.id), MAX(m.id, c.id)
        FROM cloud.feeds c JOIN main.feeds m ON m.url = c.url AND m.id <> c.id
        """.trimIndent(),
        """
        INSERT OR IGNORE INTO main.ks_feed_edge (a, b)
        SELECT c1.id, c2.id
        FROM cloud.feeds c1 JOIN cloud.feeds c2 ON c2.url = c1.url AND c1.id < c2.id
        """.trimIndent(),
    )

    /**
     * The edges and the feed remaps are entered in both directions, which makes the graph
     * undirected. The recursive CTE then lists every node reachable from each start. `UNION` drops
     * repeated (start, node) rows, which ends the recursion on cycles. `HAVING` keeps only ids
     * that must move. Example: edge (b, c) and remap a→b give reach(c) = {c, b, a}, so the map
     * gets b→a and c→a but no row for a. MIN compares the ids as text.
     */
    private val canonical = listOf(
        tempTable(ADJACENCY, listOf("a TEXT NOT NULL", "b TEXT NOT NULL", "PRIMARY KEY (a, b)")) +
            " WITHOUT ROWID",
        "DELETE FROM $ADJACENCY",
        "INSERT OR IGNORE INTO $ADJACENCY (a, b) SELECT a, b FROM main.ks_feed_edge WHERE a <> b",
        "INSERT OR IGNORE INTO $ADJACENCY (a, b) SELECT b, a FROM main.ks_feed_edge WHERE a <> b",
        "INSERT OR IGNORE INTO $ADJACENCY (a, b) " +
            "SELECT old_id, new_id FROM main.ks_id_remap WHERE kind = 'feed'",
        "INSERT OR IGNORE INTO $ADJACENCY (a, b) " +
            "SELECT new_id, old_id FROM main.ks_id_remap WHERE kind = 'feed'",
        tempTable(FEED_CANON, listOf("id TEXT NOT NULL PRIMARY KEY", "canonical_id TEXT NOT NULL")) +
            " WITHOUT ROWID",
        "DELETE FROM $FEED_CANON",
        """
        WITH RECURSIVE ks_feed_reach(start, node) AS (
            SELECT DISTINCT a, a FROM $ADJACENCY
            UNION
            SELECT r.start, j.b FROM ks_feed_reach r JOIN $ADJACENCY j ON j.a = r.node
        )
        INSERT INTO $FEED_CANON (id, canonical_id)
        SELECT start, MIN(node) FROM ks_feed_reach
        GROUP BY start
        HAVING MIN(node) <> start
        """.trimIndent(),
    )

    /**
     * Gathers candidate articles into a node table keyed by (feed_key, guid). feed_key is the
     * canonical feed id, and rid is the main rowid, or NULL for a cloud-only article. Any
     * (feed_key, guid) group with more than one node is a set of duplicates.
     */
    private fun articleCanonical(cloud: Boolean): List<String> {
        // First come the main articles of moving feeds, keyed by their canonical feed. Because the
        // id primary key makes later inserts ignore these ids, they keep that key.
        val sources = buildList {
            add(
                "INSERT OR IGNORE INTO $ARTICLE_NODE (id, rid, feed_key, guid) " +
                    "SELECT a.id, a.rowid, m.canonical_id, a.guid FROM $FEED_CANON m " +
                    "JOIN main.articles a ON a.feed_id = m.id",
            )
            // Cloud articles not present locally join under their canonical feed, or under their
            // own feed_id when the feed does not move. A cloud-only id can therefore be a group's
            // minimum, and local rows get mapped onto it.
            if (cloud) {
                add(
                    "INSERT OR IGNORE INTO $ARTICLE_NODE (id, rid, feed_key, guid) " +
                        "SELECT c.id, NULL, COALESCE(m.canonical_id, c.feed_id), c.guid " +
                        "FROM cloud.articles c LEFT JOIN $FEED_CANON m ON m.id = c.feed_id " +
                        "WHERE NOT EXISTS (SELECT 1 FROM main.articles l WHERE l.id = c.id)",
                )
            }
            // This step is what pulls in the canonical feed's own articles, whose feed_id already
            // equals the key, so that a moved article meets its counterpart.
            add(
                // Local articles already under a node's key join the set too.
                "INSERT OR IGNORE INTO $ARTICLE_NODE (id, rid, feed_key, guid) " +
                    "SELECT a.id, a.rowid, a.feed_id, a.guid " +
                    "FROM (SELECT DISTINCT feed_key, guid FROM $ARTICLE_NODE) n " +
                    "JOIN main.articles a ON a.feed_id = n.feed_key AND a.guid = n.guid",
            )
            add(tempTable(ARTICLE_CANON, listOf("id TEXT NOT NULL PRIMARY KEY", "canonical_id TEXT NOT NULL")) + " WITHOUT ROWID")
            add("DELETE FROM $ARTICLE_CANON")
            // Every id in a group of two or more, other than the group's smallest, maps to that
            // smallest id. Example: x2 and x1 with the same key and guid give x2→x1.
            add(
                """
                INSERT INTO $ARTICLE_CANON (id, canonical_id)
                SELECT n.id, k.min_id
                FROM $ARTICLE_NODE n
                JOIN (SELECT feed_key, guid, MIN(id) AS min_id FROM $ARTICLE_NODE GROUP BY feed_key, guid HAVING COUNT(*) > 1) k
                  ON k.feed_key = n.feed_key AND k.guid = n.guid
                WHERE n.id <> k.min_id
                """.trimIndent(),
            )
        }
        // The table and its (feed_key, guid) index are created before the sources run, because the
        // sources' joins and grouping read the table. It is then emptied so rows from an earlier
        // pass do not count.
        return buildList {
            add("CREATE TEMP TABLE IF NOT EXISTS $ARTICLE_NODE (id TEXT NOT NULL PRIMARY KEY, rid INTEGER, feed_key TEXT NOT NULL, guid TEXT NOT NULL)")
            // Qualified with `temp.` so the index lands beside its temp table.
            add("CREATE INDEX IF NOT EXISTS temp.${ARTICLE_NODE}_key ON $ARTICLE_NODE (feed_key, guid)")
            add("DELETE FROM $ARTICLE_NODE")
            addAll(sources)
        }
    }

    /** Cloud's feeds, folded onto the canonical id with the feed row's LWW
     * groups and the folder group. */
    private fun cloudFeedFold(preDelta: Boolean): List<String> {
        // Pre-delta, a folder recorded in cloud's ks_feed_folder_raw takes
        // precedence over the one on the feed row.
        val folderIdExpr = if (preDelta) "CASE WHEN cr.feed_id IS NULL THEN c.folder_id ELSE cr.folder_id END" else "c.folder_id"
        // The stamp tests the same `cr.feed_id IS NULL` condition as the folder id, so a folder
        // and its timestamp always come from the same row.
        val folderStampExpr = if (preDelta) {
            "CASE WHEN cr.feed_id IS NULL THEN c.folder_updated_at ELSE cr.folder_updated_at END"
        } else {
            "c.folder_updated_at"
        }
        val preDeltaJoin = if (preDelta) "LEFT JOIN cloud.ks_feed_folder_raw cr ON cr.feed_id = c.id" else ""
        // Each id is replaced by its canonical id, so cloud rows from one group collide in the
        // temp table on id, and the upsert merges them.
        val selectList = FEED_COLUMNS.joinToString(", ") {
            when (it) {
                "id" -> "COALESCE(m.canonical_id, c.id)"
                "folder_id" -> folderIdExpr
                "folder_updated_at" -> folderStampExpr
                else -> "c.$it"
            }
        }
        // The feed row's LWW groups, the folder group, and the earliest creation time.
        val upsert =
            (
                RowFold.FEED_ROW_GROUPS.flatMap(SyncLww::upsertAssignments) +
                    SyncLww.upsertAssignments(SyncLww.FEED_FOLDER) +
                    listOf("created_at = MIN(created_at, excluded.created_at)")
            ).joinToString(",\n                ")
        // The `WHERE true` is there because SQLite needs a WHERE clause on the SELECT of an
        // INSERT…SELECT upsert to parse `ON CONFLICT` without ambiguity. The same pattern recurs
        // below.
        return listOf(
            tempTable(CLOUD_FEEDS, FEED_COLUMNS),
            "DELETE FROM $CLOUD_FEEDS",
            """
            INSERT INTO $CLOUD_FEEDS (${FEED_COLUMNS.joinToString(", ")})
            SELECT $selectList
            FROM cloud.feeds c LEFT JOIN $FEED_CANON m ON m.id = c.id
            $preDeltaJoin
            WHERE true
            ON CONFLICT(id) DO UPDATE SET
                $upsert
            """.trimIndent(),
        )
    }

    /** Cloud articles touched by either rekey, folded onto their canonical ids. */
    private fun cloudArticleFold(): List<String> {
        // A cloud article counts as touched if it moves, is a merge target, or belongs to a moving
        // feed.
        val touched =
            "SELECT c.id FROM cloud.articles c WHERE " +
                "c.id IN (SELECT id FROM $ARTICLE_CANON) OR " +
                "c.id IN (SELECT canonical_id FROM $ARTICLE_CANON) OR " +
                "c.feed_id IN (SELECT id FROM $FEED_CANON)"
        // Folded rows are keyed by canonical id, so touched rows that map to one id merge through
        // the article fold assignments.
        return listOf(
            tempTable(CLOUD_ARTICLE_TOUCHED, listOf("id TEXT NOT NULL PRIMARY KEY")) + " WITHOUT ROWID",
            "DELETE FROM $CLOUD_ARTICLE_TOUCHED",
            "INSERT OR IGNORE INTO $CLOUD_ARTICLE_TOUCHED (id) $touched",
            tempTable(CLOUD_ARTICLE_FOLDED, ARTICLE_COLUMNS),
            "DELETE FROM $CLOUD_ARTICLE_FOLDED",
            """
            INSERT INTO $CLOUD_ARTICLE_FOLDED (${ARTICLE_COLUMNS.joinToString(", ")})
            SELECT ${articleSelect("c", "COALESCE(ac.canonical_id, c.id)", "COALESCE(fc.canonical_id, c.feed_id)")}
            FROM cloud.articles c
            JOIN $CLOUD_ARTICLE_TOUCHED t ON t.id = c.id
            LEFT JOIN $ARTICLE_CANON ac ON ac.id = c.id
            LEFT JOIN $FEED_CANON fc ON fc.id = c.feed_id
            WHERE true
            ON CONFLICT(id) DO UPDATE SET
                $articleFoldAssignments
            """.trimIndent(),
        )
    }

    /**
     * Loser rows are first copied into the stash under their canonical id, with their real urls.
     * Their urls are then parked as the prefix plus the id, for example f2 becomes "ks-rekey:f2",
     * and the stash is upserted under the canonical ids. A missing canonical row is created from
     * the stash. The move table keeps only map entries whose canonical row now exists locally,
     * which leaves out cloud-only ids. Folder raw rows merge onto the canonical id by the folder
     * LWW group, and the losers' raw rows are then dropped.
     */
    private val mainFeeds = listOf(
        tempTable(FEED_STASH, listOf("canonical_id TEXT NOT NULL") + FEED_ROW_COLUMNS),
        "DELETE FROM $FEED_STASH",
        "INSERT INTO $FEED_STASH (canonical_id, ${FEED_ROW_COLUMNS.joinToString(", ")}) " +
            "SELECT m.canonical_id, ${FEED_ROW_COLUMNS.joinToString(", ") { "f.$it" }} " +
            "FROM main.feeds f JOIN $FEED_CANON m ON m.id = f.id",
        // Park the stashed rows' urls off the url UNIQUE before folding them.
        "UPDATE main.feeds SET url = '$REKEY_URL_PREFIX' || id " +
            "WHERE id IN (SELECT id FROM $FEED_STASH)",
        """
        INSERT INTO main.feeds (${FEED_ROW_COLUMNS.joinToString(", ")})
        SELECT ${FEED_ROW_COLUMNS.joinToString(", ") { if (it == "id") "canonical_id" else it }}
        FROM $FEED_STASH
        WHERE true
        ON CONFLICT(id) DO UPDATE SET
            $feedRowFoldAssignments
        """.trimIndent(),
        tempTable(FEED_MOVE, listOf("id TEXT NOT NULL PRIMARY KEY", "canonical_id TEXT NOT NULL")) + " WITHOUT ROWID",
        "DELETE FROM $FEED_MOVE",
        "INSERT INTO $FEED_MOVE (id, canonical_id) SELECT m.id, m.canonical_id FROM $FEED_CANON m " +
            "WHERE EXISTS (SELECT 1 FROM main.feeds f WHERE f.id = m.canonical_id)",
        // The loser's folder merges into the canonical raw row before the
        // loser's is dropped.
        """
        INSERT INTO main.ks_feed_folder_raw (feed_id, folder_updated_at, folder_id)
        SELECT m.canonical_id, r.folder_updated_at, r.folder_id
        FROM main.ks_feed_folder_raw r JOIN $FEED_MOVE m ON m.id = r.feed_id
        WHERE true
        ON CONFLICT(feed_id) DO UPDATE SET
            ${SyncLww.upsertAssignments(SyncLww.FEED_FOLDER).joinToString(",\n            ")}
        """.trimIndent(),
        "DELETE FROM main.ks_feed_folder_raw WHERE feed_id IN (SELECT id FROM $FEED_MOVE)",
    )

    /**
     * The survivor table maps every local node of a group that has at least two local rows to the
     * row with the highest rowid, and includes the survivor itself. The group is folded under the
     * survivor id. Search-pending rows of the other rows are removed while their rowids can still
     * be found, and then those rows are deleted. The reindex is queued before the fold is copied
     * over, because afterwards the bodies would compare equal. Article ids are then renamed
     * through the article map, feed ids through the move table, and awaiting-body ids through the
     * article map.
     */
    private val mainArticles = listOf(
        tempTable(ARTICLE_SURVIVOR, listOf("id TEXT NOT NULL PRIMARY KEY", "survivor_id TEXT NOT NULL")) + " WITHOUT ROWID",
        "DELETE FROM $ARTICLE_SURVIVOR",
        // Each duplicate group's local rows survive as the row with the
        // highest rowid.
        "INSERT INTO $ARTICLE_SURVIVOR (id, survivor_id) " +
            "SELECT n.id, s.id " +
            "FROM $ARTICLE_NODE n " +
            "JOIN (SELECT feed_key, guid, MAX(rid) AS rid FROM $ARTICLE_NODE WHERE rid IS NOT NULL " +
            "GROUP BY feed_key, guid HAVING COUNT(*) > 1) k " +
            "  ON k.feed_key = n.feed_key AND k.guid = n.guid " +
            "JOIN main.articles s ON s.rowid = k.rid " +
            "WHERE n.rid IS NOT NULL",
        tempTable(ARTICLE_MAIN_FOLD, ARTICLE_COLUMNS),
        "DELETE FROM $ARTICLE_MAIN_FOLD",
        """
        INSERT INTO $ARTICLE_MAIN_FOLD (${ARTICLE_COLUMNS.joinToString(", ")})
        SELECT ${articleSelect("a", "sv.survivor_id", "COALESCE(fc.canonical_id, a.feed_id)")}
        FROM $ARTICLE_SURVIVOR sv
        JOIN main.articles a ON a.id = sv.id
        LEFT JOIN $FEED_CANON fc ON fc.id = a.feed_id
        WHERE true
        ON CONFLICT(id) DO UPDATE SET
            $articleFoldAssignments
        """.trimIndent(),
        "DELETE FROM main.ks_search_pending WHERE rowid IN (SELECT a.rowid FROM $ARTICLE_SURVIVOR sv " +
            "JOIN main.articles a ON a.id = sv.id WHERE sv.id <> sv.survivor_id)",
        "DELETE FROM main.articles WHERE id IN (SELECT id FROM $ARTICLE_SURVIVOR WHERE id <> survivor_id)",
        // Queue a reindex where the fold changes the indexed body.
        "INSERT OR IGNORE INTO main.ks_search_pending (rowid) " +
            "SELECT a.rowid FROM $ARTICLE_MAIN_FOLD f JOIN main.articles a ON a.id = f.id " +
            "WHERE f.content IS NOT a.content OR f.summary IS NOT a.summary",
        mainFoldUpdate(),
        "UPDATE main.articles SET id = (SELECT c.canonical_id FROM $ARTICLE_CANON c WHERE c.id = main.articles.id) " +
            "WHERE id IN (SELECT id FROM $ARTICLE_CANON)",
        "UPDATE main.articles SET feed_id = (SELECT m.canonical_id FROM $FEED_MOVE m WHERE m.id = main.articles.feed_id) " +
            "WHERE feed_id IN (SELECT id FROM $FEED_MOVE)",
        "INSERT OR IGNORE INTO main.ks_search_awaiting_body (id) " +
            "SELECT c.canonical_id FROM main.ks_search_awaiting_body w JOIN $ARTICLE_CANON c ON c.id = w.id",
        "DELETE FROM main.ks_search_awaiting_body WHERE id IN (SELECT id FROM $ARTICLE_CANON)",
    )

    /**
     * Tag rows of losers, and canonical rows sharing a tag with a loser, fold by the FEED_TAG LWW
     * group under (canonical feed, tag). Before the rewrite, loser rows that would duplicate a
     * (canonical feed, tag) pair are deleted: those the canonical feed already has, and among
     * losers all but the lowest feed id. The folded state is applied after the rewrite. Fetch
     * state follows the same pattern with one row per feed: keep the canonical row, otherwise keep
     * the lowest loser id, then rewrite.
     */
    private val mainChildren = listOf(
        tempTable(FEED_TAG_FOLD, listOf("feed_id TEXT NOT NULL", "tag_id TEXT NOT NULL", "deleted_at INTEGER", "updated_at INTEGER NOT NULL", "PRIMARY KEY (feed_id, tag_id)")) + " WITHOUT ROWID",
        "DELETE FROM $FEED_TAG_FOLD",
        """
        INSERT INTO $FEED_TAG_FOLD (feed_id, tag_id, deleted_at, updated_at)
        SELECT COALESCE(m.canonical_id, ft.feed_id), ft.tag_id, ft.deleted_at, ft.updated_at
        FROM main.feed_tags ft LEFT JOIN $FEED_MOVE m ON m.id = ft.feed_id
        WHERE m.id IS NOT NULL
           OR EXISTS (SELECT 1 FROM main.feed_tags o JOIN $FEED_MOVE mo ON mo.id = o.feed_id
                      WHERE o.tag_id = ft.tag_id AND mo.canonical_id = ft.feed_id)
        ON CONFLICT(feed_id, tag_id) DO UPDATE SET
            ${SyncLww.upsertAssignments(SyncLww.FEED_TAG).joinToString(",\n            ")}
        """.trimIndent(),
        // Drop a moving tag row the canonical feed already has ...
        """
        DELETE FROM main.feed_tags
        WHERE feed_id IN (SELECT id FROM $FEED_MOVE)
          AND EXISTS (SELECT 1 FROM main.feed_tags k JOIN $FEED_MOVE m ON m.canonical_id = k.feed_id
                      WHERE m.id = main.feed_tags.feed_id AND k.tag_id = main.feed_tags.tag_id)
        """.trimIndent(),
        // ... and all but the lowest-id one among losers moving onto the same feed.
        """
        DELETE FROM main.feed_tags
        WHERE feed_id IN (SELECT id FROM $FEED_MOVE)
          AND EXISTS (SELECT 1 FROM main.feed_tags o
                      JOIN $FEED_MOVE mo ON mo.id = o.feed_id
                      JOIN $FEED_MOVE ms ON ms.id = main.feed_tags.feed_id
                      WHERE o.tag_id = main.feed_tags.tag_id AND mo.canonical_id = ms.canonical_id
                        AND o.feed_id < main.feed_tags.feed_id)
        """.trimIndent(),
        "UPDATE main.feed_tags SET feed_id = (SELECT m.canonical_id FROM $FEED_MOVE m WHERE m.id = main.feed_tags.feed_id) " +
            "WHERE feed_id IN (SELECT id FROM $FEED_MOVE)",
        // Apply the folded tag state once every row sits on its canonical feed.
        """
        UPDATE main.feed_tags SET deleted_at = f.deleted_at, updated_at = f.updated_at
        FROM $FEED_TAG_FOLD f
        WHERE f.feed_id = main.feed_tags.feed_id AND f.tag_id = main.feed_tags.tag_id
          AND (f.deleted_at IS NOT main.feed_tags.deleted_at OR f.updated_at IS NOT main.feed_tags.updated_at)
        """.trimIndent(),
        "DELETE FROM main.feed_fetch_state WHERE feed_id IN (SELECT id FROM $FEED_MOVE) " +
            "AND EXISTS (SELECT 1 FROM main.feed_fetch_state k JOIN $FEED_MOVE m ON m.canonical_id = k.feed_id " +
            "WHERE m.id = main.feed_fetch_state.feed_id)",
        "DELETE FROM main.feed_fetch_state WHERE feed_id IN (SELECT id FROM $FEED_MOVE) " +
            "AND EXISTS (SELECT 1 FROM main.feed_fetch_state o " +
            "JOIN $FEED_MOVE mo ON mo.id = o.feed_id JOIN $FEED_MOVE ms ON ms.id = main.feed_fetch_state.feed_id " +
            "WHERE mo.canonical_id = ms.canonical_id AND o.feed_id < main.feed_fetch_state.feed_id)",
        "UPDATE main.feed_fetch_state SET feed_id = (SELECT m.canonical_id FROM $FEED_MOVE m " +
            "WHERE m.id = main.feed_fetch_state.feed_id) WHERE feed_id IN (SELECT id FROM $FEED_MOVE)",
    )

    /**
     * Outbox keys for 'feeds' and 'feed_tags' are matched against feed ids from the full feed map,
     * and keys for 'articles' are matched against the article map. The moves are recorded next.
     * The loser feed rows are deleted last, after every earlier statement has read them.
     */
    private val mainFinish = listOf(
        "UPDATE main.sync_outbox SET pk = (SELECT m.canonical_id FROM $FEED_CANON m WHERE m.id = main.sync_outbox.pk) " +
            "WHERE tbl IN ('feeds', 'feed_tags') AND pk IN (SELECT id FROM $FEED_CANON)",
        "UPDATE main.sync_outbox SET pk = (SELECT c.canonical_id FROM $ARTICLE_CANON c WHERE c.id = main.sync_outbox.pk) " +
            "WHERE tbl = 'articles' AND pk IN (SELECT id FROM $ARTICLE_CANON)",
    ) + recordMoves("feed", FEED_CANON) + recordMoves("article", ARTICLE_CANON) + listOf(
        "DELETE FROM main.feeds WHERE id IN (SELECT id FROM $FEED_CANON)",
    )

    /** Records each move from [canon] in `ks_id_remap` that is not there yet. */
    private fun recordMoves(kind: String, canon: String) = IdRemapSql.foldStatements(
        "SELECT '$kind', c.id, c.canonical_id FROM $canon c " +
            "WHERE NOT EXISTS (SELECT 1 FROM main.ks_id_remap r WHERE r.kind = '$kind' " +
            "AND r.old_id = c.id AND r.new_id = c.canonical_id)",
    )

    /**
     * This order matters: `mainFeeds` creates the move table that the article and child steps
     * read, and `mainFinish` deletes the loser feeds at the very end.
     */
    private val mainRekey: List<String> = mainFeeds + mainArticles + mainChildren + mainFinish

    /** The cloud-free rekey, run with `sync_merging` set. */
    val localStatements: List<String> =
        listOf("INSERT INTO main.sync_merging (flag) VALUES (1)") +
            canonical + articleCanonical(cloud = false) + mainRekey +
            listOf("DELETE FROM main.sync_merging")

    /** The rekey against the attached cloud database; [preDelta] selects
     * whether cloud's raw folder table is consulted. */
    fun statements(preDelta: Boolean): List<String> =
        if (preDelta) {
            // The two branches differ only in whether the feed fold consults cloud's folder raw
            // table. URL edges come first so that they feed into the canonical map. Unlike
            // `localStatements`, neither branch writes `sync_merging`.
            recordUrlEdges + canonical + cloudFeedFold(preDelta = true) +
                articleCanonical(cloud = true) + cloudArticleFold() + mainRekey
        } else {
            recordUrlEdges + canonical + cloudFeedFold(preDelta = false) +
                articleCanonical(cloud = true) + cloudArticleFold() + mainRekey
        }

    /** Record that two feed ids denote one feed and run the local rekey. */
    fun mergeLocally(driver: SqlDriver, idA: String, idB: String) {
        // An edge from an id to itself would map nothing, so the pass is skipped.
        if (idA == idB) return
        // Each `?` binds once, so both ids are bound twice for the scalar MIN and MAX. Example:
        // ("f9", "f1") stores (f1, f9), the same form `recordUrlEdges` uses.
        driver.execute(
            identifier = null,
            sql = "INSERT OR IGNORE INTO ks_feed_edge (a, b) VALUES (MIN(?, ?), MAX(?, ?))",
            parameters = 4,
        ) {
            bindString(0, idA)
            bindString(1, idB)
            bindString(2, idA)
            bindString(3, idB)
        }
        // Each statement runs in list order with no parameters. A statement that throws stops the
        // ones after it.
        localStatements.forEach { driver.execute(null, it, 0) }
    }
}
