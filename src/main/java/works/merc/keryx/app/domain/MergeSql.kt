/*
 * Builds the SQL that merges a database attached as `cloud` into the local database: [transport]
 * for a folded transport file, [all] for a pre-delta cloud database. Both copy the cloud's identity
 * edges, resolve feed, article, folder and tag identities (FeedIdentitySql, V2IdentitySql), which
 * leaves the cloud rows staged under their canonical ids, and then fold the staged rows into main
 * with the last-writer-wins groups that the transport fold uses as well.
 */
package works.merc.keryx.app.domain

/** SQL that merges the attached `cloud` database into `main`. */
internal object MergeSql {
    private val FEED_ROW_COLUMNS = columns("feeds") - setOf("folder_id", "folder_updated_at")

    private fun columns(table: String): List<String> =
        TransportSchema.SYNCED_TABLES.first { it.name == table }.columnNames

    /** Upserts [source]'s [columns] into main's [table]; [select] may replace a column's expression. */
    private fun upsert(
        table: String,
        columns: List<String>,
        source: String,
        key: String,
        assignments: List<String>,
        select: (String) -> String = { it },
    ): String = """
        INSERT INTO main.$table (${columns.joinToString(", ")})
        SELECT ${columns.joinToString(", ", transform = select)} FROM $source WHERE true
        ON CONFLICT($key) DO UPDATE SET
            ${assignments.joinToString(",\n            ")}
    """.trimIndent()

    /** Edges as a transport carries them. */
    private val transportEdges = listOf(
        "INSERT OR IGNORE INTO main.ks_v2_edge (kind, v2_id, id) SELECT 'folder', v2_id, id FROM cloud.folder_v2_edges",
        "INSERT OR IGNORE INTO main.ks_v2_edge (kind, v2_id, id) SELECT 'tag', v2_id, id FROM cloud.tag_v2_edges",
        "INSERT OR IGNORE INTO main.ks_feed_edge (a, b) SELECT a, b FROM cloud.feed_edges",
    )

    /** Edges as a pre-delta database keeps them. */
    private val preDeltaEdges = listOf(
        "INSERT OR IGNORE INTO main.ks_v2_edge (kind, v2_id, id) SELECT kind, v2_id, id FROM cloud.ks_v2_edge",
        "INSERT OR IGNORE INTO main.ks_feed_edge (a, b) SELECT a, b FROM cloud.ks_feed_edge",
    )

    /**
     * The staged cloud rows folded into main, parents before children for the foreign keys. A
     * feed's folder goes to `ks_feed_folder_raw`, whose triggers resolve `feeds.folder_id`.
     */
    private val folds: List<String> = listOf(
        upsert(
            "folders", V2IdentitySql.FOLDER_COLUMNS, V2IdentitySql.cloudTable("folders"), "id",
            RowFold.FOLDER_GROUPS.flatMap(SyncLww::upsertAssignments) + RowFold.EARLIEST_CREATED_AT + RowFold.GREATEST_V2_ID,
        ),
        upsert(
            "tags", V2IdentitySql.TAG_COLUMNS, V2IdentitySql.cloudTable("tags"), "id",
            RowFold.TAG_GROUPS.flatMap(SyncLww::upsertAssignments) + RowFold.EARLIEST_CREATED_AT + RowFold.GREATEST_V2_ID,
        ),
        upsert(
            "feeds", FEED_ROW_COLUMNS, FeedIdentitySql.CLOUD_FEEDS, "id",
            RowFold.FEED_ROW_GROUPS.flatMap(SyncLww::upsertAssignments) + RowFold.EARLIEST_CREATED_AT,
        ),
        upsert(
            "ks_feed_folder_raw", listOf("feed_id", "folder_updated_at", "folder_id"), FeedIdentitySql.CLOUD_FEEDS, "feed_id",
            SyncLww.upsertAssignments(SyncLww.FEED_FOLDER),
        ) { if (it == "feed_id") "id" else it },
        // Queue a reindex where the cloud brings another indexed text.
        "INSERT OR IGNORE INTO main.ks_search_pending (rowid) SELECT a.rowid FROM main.articles a " +
            "JOIN ${FeedIdentitySql.cloudArticles} c ON c.id = a.id " +
            "WHERE c.title IS NOT a.title OR (c.content IS NOT NULL AND c.content IS NOT a.content) " +
            "OR (c.summary IS NOT NULL AND c.summary IS NOT a.summary)",
        upsert(
            "articles", columns("articles"), "${FeedIdentitySql.cloudArticles} AS c", "id", RowFold.ARTICLE_ASSIGNMENTS,
        ) { if (it == "summary") "${RowFold.articleSummary("")} AS summary" else it },
        upsert(
            "feed_tags", columns("feed_tags"),
            "cloud.feed_tags ft LEFT JOIN ${FeedIdentitySql.FEED_CANON} fm ON fm.id = ft.feed_id " +
                "LEFT JOIN ${V2IdentitySql.canonTable("tag")} tm ON tm.id = ft.tag_id",
            "feed_id, tag_id", SyncLww.upsertAssignments(SyncLww.FEED_TAG),
        ) {
            when (it) {
                "feed_id" -> "COALESCE(fm.canonical_id, ft.feed_id)"
                "tag_id" -> "COALESCE(tm.canonical_id, ft.tag_id)"
                else -> "ft.$it"
            }
        },
        upsert(
            "global_settings", columns("global_settings"), "cloud.global_settings", "key",
            SyncLww.upsertAssignments(SyncLww.GLOBAL_SETTING),
        ),
    )

    /** Merges a folded transport file; the caller brackets it with `sync_merging`. */
    val transport: List<String> =
        transportEdges + FeedIdentitySql.statements(preDelta = false) + V2IdentitySql.getStatements() + folds

    /** Merges a pre-delta cloud database, as a merge that no capture trigger records. */
    val all: List<String> =
        listOf("INSERT INTO main.sync_merging (flag) VALUES (1)") + preDeltaEdges +
            FeedIdentitySql.statements(preDelta = true) + V2IdentitySql.getStatements() + folds +
            "DELETE FROM main.sync_merging"
}
