/*
 * Builds the SQL that merges an attached source database into the connection's main database, all
 * at object initialization. A shared upsert helper turns each synced table's columns, primary key
 * and LWW groups into an INSERT … SELECT … ON CONFLICT DO UPDATE statement. Edge statements record
 * identity links between rows, and the all list fixes the order everything runs in.
 * combineCoverage separately keeps, per device, the larger sequence (main 12, source 9 stays 12)
 * and the earliest known created_at.
 */
package works.merc.keryx.app.domain

/**
 * Reduce SQL over attached databases. Each table's upsert names the primary key and LWW
 * groups; the DO UPDATE SET list is derived from [SyncLww], and column lists come from
 * [TransportSchema].
 *
 * `src` is the source database, `main` the connection's own database.
 */
object ReduceSql {
    /** Earliest known `created_at`: a NULL on either side yields the other value. */
    const val EARLIEST_KNOWN_COVERED_AT =
        "CASE WHEN created_at IS NULL THEN excluded.created_at " +
            "WHEN excluded.created_at IS NULL THEN created_at " +
            "ELSE MIN(created_at, excluded.created_at) END"

    /**
     * Throws NoSuchElementException for an unknown name; every statement below is built at
     * initialization, so that would fail on first access to ReduceSql.
     */
    private fun table(name: String): TableSpec =
        TransportSchema.SYNCED_TABLES.first { it.name == name }

    private fun upsert(
        table: TableSpec,
        groups: List<LwwGroup>,
        extra: List<String> = emptyList(),
    ): String {
        // The insert and select lists both follow columnNames, so each selected value lands in the
        // same position as its target column.
        val columns = table.columnNames.joinToString(", ")
        val selectColumns =
            table.columnNames.joinToString(", ") { column ->
                // article summaries are selected through RowFold's summary expression
                if (table.name == "articles" && column == "summary") {
                    "${RowFold.articleSummary("")} AS summary"
                } else {
                    column
                }
            }
        // Group assignments come first and extra ones after, joined into one DO UPDATE SET list.
        val assignments = (groups.flatMap { SyncLww.upsertAssignments(it) } + extra).joinToString(",\n    ")
        // WHERE true keeps SQLite from reading ON CONFLICT as a join constraint of the SELECT.
        return """
            INSERT INTO main.${table.name} ($columns)
            SELECT $selectColumns FROM src.${table.name} WHERE true
            ON CONFLICT(${table.primaryKey.joinToString(", ")}) DO UPDATE SET
                $assignments;
        """.trimIndent()
    }

    /**
     * v2_id keeps whichever side is non-null, and the larger when both are: NULL and 4 gives 4,
     * while 4 and 9 gives 9. SQLite's multi-argument MAX alone would return NULL here.
     */
    private val folders: String =
        upsert(
            table("folders"),
            RowFold.FOLDER_GROUPS,
            listOf(
                "created_at = MIN(created_at, excluded.created_at)",
                "v2_id = CASE WHEN v2_id IS NULL THEN excluded.v2_id " +
                    "WHEN excluded.v2_id IS NULL THEN v2_id ELSE MAX(v2_id, excluded.v2_id) END",
            ),
        )

    /** Feed edges between source feeds and local or source feeds that share a `url`. */
    val feedUrlEdges: List<String> =
        listOf(
            "INSERT OR IGNORE INTO main.feed_edges (a, b) " +
                "SELECT MIN(s.id, m.id), MAX(s.id, m.id) FROM src.feeds s " +
                "JOIN main.feeds m ON m.url = s.url AND m.id <> s.id",
            // duplicates within the source itself
            "INSERT OR IGNORE INTO main.feed_edges (a, b) " +
                "SELECT s1.id, s2.id FROM src.feeds s1 " +
                "JOIN src.feeds s2 ON s2.url = s1.url AND s1.id < s2.id",
        )
    /**
     * Feeds also fold in the FEED_FOLDER group on top of their row groups, and created_at takes
     * the MIN of both sides.
     */
    private val feeds: String =
        upsert(
            table("feeds"),
            RowFold.FEED_ROW_GROUPS + SyncLww.FEED_FOLDER,
            listOf("created_at = MIN(created_at, excluded.created_at)"),
        )
    /**
     * Tags merge like folders, with the same created_at and v2_id rules.
     */
    private val tags: String =
        upsert(
            table("tags"),
            RowFold.TAG_GROUPS,
            listOf(
                "created_at = MIN(created_at, excluded.created_at)",
                "v2_id = CASE WHEN v2_id IS NULL THEN excluded.v2_id " +
                    "WHEN excluded.v2_id IS NULL THEN v2_id ELSE MAX(v2_id, excluded.v2_id) END",
            ),
        )
    private val articles: String = upsert(table("articles"), RowFold.ARTICLE_GROUPS, RowFold.ARTICLE_EXTRA_ASSIGNMENTS)
    /**
     * Feed tags and global settings each merge by a single LWW group with no extra assignments.
     */
    private val feedTags: String = upsert(table("feed_tags"), listOf(SyncLww.FEED_TAG))
    private val globalSettings: String = upsert(table("global_settings"), listOf(SyncLww.GLOBAL_SETTING))

    /**
     * `OR IGNORE` inserts per edge table: the source's edges, plus an edge for every
     * source entity row that carries a `v2_id`.
     */
    val edges: List<String> =
        buildList {
            // Folders and tags share the same two statements, differing only in table names.
            for ((entity, edge) in
                listOf("folders" to "folder_v2_edges", "tags" to "tag_v2_edges")) {
                add("INSERT OR IGNORE INTO main.$edge (v2_id, id) SELECT v2_id, id FROM src.$edge")
                // Derives an edge from each source row whose v2_id is set; a row with v2_id 5 and
                // id 12 yields (5, 12), and an edge that is already present is skipped.
                add(
                    "INSERT OR IGNORE INTO main.$edge (v2_id, id) " +
                        "SELECT v2_id, id FROM src.$entity WHERE v2_id IS NOT NULL",
                )
            }
        }

    /** Source feed edges, re-normalized (`a < b`) and irreflexive (`a <> b`). */
    val feedEdges: String =
        "INSERT OR IGNORE INTO main.feed_edges (a, b) " +
            "SELECT MIN(a, b), MAX(a, b) FROM src.feed_edges WHERE a <> b"

    /** Entity upserts and edge inserts in execution order. */
    val all: List<String> = listOf(folders) + feedUrlEdges + listOf(feeds, tags, articles, feedTags, globalSettings) + edges + feedEdges

    /** src→main coverage merge: `max` for vector sequences, earliest known `created_at`. */
    val combineCoverage: List<String> =
        listOf(
            """
            INSERT INTO main.ks_vector (device, seq)
            SELECT device, seq FROM src.ks_vector WHERE true
            ON CONFLICT(device) DO UPDATE SET seq = MAX(seq, excluded.seq);
            """.trimIndent(),
            """
            INSERT INTO main.ks_covered (name, created_at)
            SELECT name, created_at FROM src.ks_covered WHERE true
            ON CONFLICT(name) DO UPDATE SET created_at = $EARLIEST_KNOWN_COVERED_AT;
            """.trimIndent(),
        )
}
