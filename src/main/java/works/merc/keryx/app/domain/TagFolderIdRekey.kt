/*
 * After schema version 2, moves every tag and folder row from its stored id to the id derived from
 * its name. rekeyTagAndFolderIds first creates two bookkeeping tables and then calls rekey for
 * tags and then folders. For each row whose id differs, rekey copies the row under the new id,
 * repoints child references, deletes the old row and records the old-to-new pair. Last, it records
 * each row's v2_id against its current id. Rows already at their derived id are skipped, so a
 * rerun leaves them unchanged.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/* Kinds recorded in ks_id_remap. */
const val ID_REMAP_KIND_ARTICLE: String = "article"
const val ID_REMAP_KIND_FEED: String = "feed"
const val ID_REMAP_KIND_FOLDER: String = "folder"
const val ID_REMAP_KIND_TAG: String = "tag"

/** Tag/folder ids migrated from name-derived ids after schema version 2. */
val KERYX_SCHEMA_CALLBACKS: Array<AfterVersion> =
    arrayOf(
        // Rekey tag/folder ids to the ids derived by IdGenerator.
        AfterVersion(2) { driver -> rekeyTagAndFolderIds(driver) },
    )

fun rekeyTagAndFolderIds(driver: SqlDriver) {
    // CREATE TABLE IF NOT EXISTS keeps the migration idempotent.
    driver.execute(
        identifier = null,
        sql = """
            CREATE TABLE IF NOT EXISTS ks_id_remap (
                kind   TEXT NOT NULL,
                old_id TEXT NOT NULL,
                new_id TEXT NOT NULL,
                PRIMARY KEY (kind, old_id)
            )
            """.trimIndent(),
        parameters = 0,
    )
    // Maps each row's v2 id to its current id.
    driver.execute(
        identifier = null,
        sql = """
            CREATE TABLE IF NOT EXISTS ks_v2_edge (
                kind  TEXT NOT NULL,
                v2_id TEXT NOT NULL,
                id    TEXT NOT NULL,
                PRIMARY KEY (kind, v2_id, id)
            )
            """.trimIndent(),
        parameters = 0,
    )

    // Tags are rekeyed first. Their only child reference updated here is feed_tags.tag_id.
    rekey(
        driver = driver,
        table = "tags",
        kind = ID_REMAP_KIND_TAG,
        columns = listOf(
            "id", "name", "color", "sort_order",
            "deleted_at", "updated_at", "created_at",
            "name_updated_at", "color_updated_at", "sort_order_updated_at", "v2_id",
        ),
        derivedId = IdGenerator::tagId,
        childTableSql = listOf("UPDATE feed_tags SET tag_id = ? WHERE tag_id = ?"),
    )

    // For folders, both feeds.folder_id and the staged ks_feed_folder_raw rows are moved to the
    // new id.
    rekey(
        driver = driver,
        table = "folders",
        kind = ID_REMAP_KIND_FOLDER,
        columns = listOf(
            "id", "name", "sort_order",
            "deleted_at", "updated_at", "created_at",
            "name_updated_at", "sort_order_updated_at", "v2_id",
        ),
        derivedId = IdGenerator::folderId,
        childTableSql = listOf(
            "UPDATE feeds SET folder_id = ? WHERE folder_id = ?",
            // Repoint the staged feed/folder join rows as well.
            "UPDATE ks_feed_folder_raw SET folder_id = ? WHERE folder_id = ?",
        ),
    )
}

/**
 * Repoint every row of [table] from its current id to the id derived from its name.
 *
 * The new row is a field-for-field copy of the old one with the key swapped;
 * child rows are repointed via [childTableSql], the old row is deleted and the
 * mapping is recorded in ks_id_remap.
 */
private fun rekey(
    driver: SqlDriver,
    table: String,
    kind: String,
    columns: List<String>,
    derivedId: (String) -> String,
    childTableSql: List<String>,
) {
    // All id/name pairs are loaded into memory before any row changes. This means the inserts and
    // deletes in the loop below cannot affect which rows get visited. A null id or name makes
    // checkNotNull throw, which stops the migration.
    val rows = driver.executeQuery(
        identifier = null,
        sql = "SELECT id, name FROM $table",
        mapper = { cursor: SqlCursor ->
            val r = mutableListOf<Pair<String, String>>()
            while (cursor.next().value) {
                r += checkNotNull(cursor.getString(0)) to checkNotNull(cursor.getString(1))
            }
            QueryResult.Value(r)
        },
        parameters = 0,
    ).value
    // The key must be listed first in columns. Both the copy and the delete depend on this.
    val keyCol = columns.first()
    for ((id, name) in rows) {
        val newId = derivedId(name)
        if (id == newId) continue // already derived (idempotent)

        // Insert the row under its new id (copy every column, swap the key).
        val colList = columns.joinToString(", ")
        // For folders, colList is "id, name, sort_order, …" and copyList is "?, name, sort_order,
        // …". The SELECT therefore returns the old row's values with the first parameter, newId,
        // in place of the id.
        val copyList = (listOf("?") + columns.drop(1)).joinToString(", ")
        // The new row is inserted before the children are repointed and before the old row is
        // deleted. This way every child reference points at an existing row at each step.
        driver.execute(
            identifier = null,
            sql = "INSERT INTO $table ($colList) SELECT $copyList FROM $table WHERE $keyCol = ?",
            parameters = 2,
        ) {
            bindString(0, newId)
            bindString(1, id)
        }
        // Repoint any child rows that reference the old id.
        for (childSql in childTableSql) {
            // Each child statement must take newId as its first placeholder and the old id as its
            // second.
            driver.execute(identifier = null, sql = childSql, parameters = 2) {
                bindString(0, newId)
                bindString(1, id)
            }
        }
        // Drop the old row, record the mapping.
        driver.execute(
            identifier = null,
            sql = "DELETE FROM $table WHERE $keyCol = ?",
            parameters = 1,
        ) {
            bindString(0, id)
        }
        IdRemapSql.record(driver, kind, id, newId)
    }

    // Record every row's non-null v2 id under its current id.
    driver.execute(
        identifier = null,
        sql = "INSERT OR IGNORE INTO ks_v2_edge (kind, v2_id, id) SELECT ?, v2_id, $keyCol FROM $table WHERE v2_id IS NOT NULL",
        parameters = 1,
    ) {
        // This runs after the loop, so keyCol holds the current ids. INSERT OR IGNORE on the
        // (kind, v2_id, id) key means a rerun adds no duplicate edges.
        bindString(0, kind)
    }
}
