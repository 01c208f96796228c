package works.merc.keryx.app.data.local

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import works.merc.keryx.app.core.HtmlText

/**
 * Keeps the full-text index of articles: the FTS4 table [TABLE], one row per article keyed by its
 * rowid, over its title and `search_text` (the plain text of its body). FTS4 rather than FTS5,
 * which some SQLite builds lack.
 *
 * The table and the triggers that keep it in step with every insert, update and delete of an
 * article are created here, not by the schema, since the index is local and derived. What SQL
 * can't do is left to [indexMissing]: merges queue articles whose body changed in
 * `ks_search_pending`, and those still waiting for their body in `ks_search_awaiting_body`.
 */
class FtsManager(internal val driver: SqlDriver) {
    private val transacter = object : TransacterImpl(driver) {}

    init {
        CREATE_STATEMENTS.forEach { driver.execute(null, it, 0) }
    }

    /**
     * Works off both queues and indexes any article the index lacks (one written before the index
     * existed). Blocking, and serialized: sync and search may both call it.
     */
    fun indexMissing(): Unit = synchronized(this) {
        // An awaited body that has arrived makes its article an ordinary pending one.
        driver.execute(null, """
            |INSERT OR IGNORE INTO ks_search_pending (rowid)
            |SELECT a.rowid FROM ks_search_awaiting_body w JOIN articles a ON a.id = w.id
            |WHERE a.content IS NOT NULL OR a.summary IS NOT NULL
            """.trimMargin(), 0)
        driver.execute(null, """
            |DELETE FROM ks_search_awaiting_body WHERE id IN (SELECT id FROM articles
            |    WHERE content IS NOT NULL OR summary IS NOT NULL)
            """.trimMargin(), 0)
        while (true) {
            val batch = pendingBatch()
            if (batch.isEmpty()) break
            transacter.transaction {
                for ((rowid, body) in batch) {
                    // Setting search_text fires the update trigger, which reindexes the row.
                    if (body != null) {
                        driver.execute(null, "UPDATE articles SET search_text = ? WHERE rowid = ?", 2) {
                            bindString(0, HtmlText.toPlainText(body))
                            bindLong(1, rowid)
                        }
                    }
                    driver.execute(null, "DELETE FROM ks_search_pending WHERE rowid = ?", 1) {
                        bindLong(0, rowid)
                    }
                }
            }
        }
        driver.execute(null, """
            |INSERT INTO $TABLE (docid, title, body)
            |SELECT rowid, title, search_text FROM articles WHERE rowid NOT IN (SELECT docid FROM $TABLE)
            """.trimMargin(), 0)
        driver.execute(null, "DELETE FROM $TABLE WHERE docid NOT IN (SELECT rowid FROM articles)", 0)
    }

    /** Up to [BATCH] queued rowids, each with its article's body; null for a vanished article. */
    private fun pendingBatch(): List<Pair<Long, String?>> = driver.executeQuery(null, """
        |SELECT p.rowid, COALESCE(a.content, a.summary, '') FROM ks_search_pending p
        |LEFT JOIN articles a ON a.rowid = p.rowid LIMIT $BATCH
        """.trimMargin(), { cursor ->
        QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getLong(0)!! to cursor.getString(1)) })
    }, 0).value

    companion object {
        /** The FTS4 table; its docid is the article's rowid, its columns title and body. */
        const val TABLE = "articles_fts"
        private const val BATCH = 200

        /** Statements that remove the index and its triggers, as from a copy of the database. */
        val DROP_STATEMENTS: List<String> = listOf("insert", "update", "delete")
            .map { "DROP TRIGGER IF EXISTS main.${TABLE}_$it" } + "DROP TABLE IF EXISTS main.$TABLE"

        private val CREATE_STATEMENTS = listOf(
            "CREATE VIRTUAL TABLE IF NOT EXISTS $TABLE USING fts4(title, body, tokenize=unicode61)",
            """
            |CREATE TRIGGER IF NOT EXISTS ${TABLE}_insert AFTER INSERT ON articles BEGIN
            |    INSERT INTO $TABLE (docid, title, body) VALUES (new.rowid, new.title, new.search_text);
            |END
            """.trimMargin(),
            """
            |CREATE TRIGGER IF NOT EXISTS ${TABLE}_update AFTER UPDATE OF title, search_text ON articles BEGIN
            |    DELETE FROM $TABLE WHERE docid = old.rowid;
            |    INSERT INTO $TABLE (docid, title, body) VALUES (new.rowid, new.title, new.search_text);
            |END
            """.trimMargin(),
            """
            |CREATE TRIGGER IF NOT EXISTS ${TABLE}_delete AFTER DELETE ON articles BEGIN
            |    DELETE FROM $TABLE WHERE docid = old.rowid;
            |END
            """.trimMargin(),
        )
    }
}
