/*
 * Generates the SQL text that fills a target transport database from a source attached as src,
 * either as a full snapshot or as a delta up to a captured outbox sequence. Nothing here runs SQL;
 * callers execute the returned strings in list order against a connection where the aliases are
 * attached. A delta needs the value read by HIGH_WATER_MARK_QUERY as its baseline. Both paths
 * insert the per-table rows first and then append closureStatements, which read main to find
 * missing references. Edge inserts come last. Counts, closure checks, platform cleanup, VACUUM
 * INTO and detach work on the result.
 */
package works.merc.keryx.app.domain

/**
 * Builds the SQL statements that assemble a full or **delta** transport
 * export. Pure string building from [TransportSchema]; the statements run
 * against a target database with the source attached as [SOURCE] (and, for
 * full exports with exclusion, a baseline attached as [EXCEPT]).
 *
 * A delta carries, per changed row, its **current** state in the source,
 * selected by the keys captured in `sync_outbox` up to a high-water mark.
 * `articles.content` / `articles.summary` are only carried when a captured
 * change for that article was flagged `heavy`.
 */
internal object DeltaExportSql {

    /** Alias for the attached source database. */
    const val SOURCE: String = "src"

    /** Alias for the attached baseline database whose rows are excluded. */
    const val EXCEPT: String = "ex"

    /**
     * Transport table for feed edges; its rows come from ks_feed_edge in full exports and from
     * outbox key pairs in deltas.
     */
    private const val FEED_EDGES = "feed_edges"

    /** The largest captured sequence in the source's `sync_outbox`. */
    const val HIGH_WATER_MARK_QUERY: String = "SELECT MAX(seq) FROM $SOURCE.sync_outbox"

    /**
     * Object properties initialize in declaration order, and closureStatements calls table() and
     * source() while initializing, so this map and FEED_FOLDER_COLUMNS must stay declared above
     * it.
     */
    private val tableByName = TransportSchema.SYNCED_TABLES.associateBy { it.name }

    /**
     * Serves as the allowlist in countQuery, since the table name is spliced into SQL text
     * unquoted.
     */
    private val countedTables: List<String> = TransportSchema.SYNCED_TABLES
        .plus(TransportSchema.EDGE_TABLES)
        .map { it.name }

    /** The synced and edge table names. */
    val tableNames: List<String> = countedTables

    /**
     * getValue throws NoSuchElementException for any name outside SYNCED_TABLES, so edge tables
     * cannot be looked up here.
     */
    private fun table(name: String): TableSpec = tableByName.getValue(name)

    /** `ATTACH DATABASE '<path>' AS <alias>` with the path single-quote escaped. */
    fun attach(path: String, alias: String): String =
        "ATTACH DATABASE '${path.replace("'", "''")}' AS $alias"

    /**
     * The alias is spliced in unquoted, as in attach.
     */
    fun detach(alias: String): String = "DETACH DATABASE $alias"

    /** `VACUUM INTO` the [destPath], single-quote escaped. */
    fun vacuumInto(destPath: String): String =
        "VACUUM INTO '${destPath.replace("'", "''")}'"

    fun countQuery(table: String): String {
        // Fails with IllegalArgumentException before any SQL is built.
        require(table in countedTables) { "Not a synced or edge table: $table" }
        return "SELECT COUNT(*) FROM main.$table"
    }

    /** A comma-separated column list for [table], each column optionally prefixed. */
    private fun columns(table: TableSpec, alias: String? = null): String =
        table.columnNames.joinToString(", ") { col ->
            if (alias == null) col else "$alias.$col"
        }

    /**
     * Transport `feeds.folder_id`/`folder_updated_at` are read from the
     * companion `ks_feed_folder_raw` via a LEFT JOIN, so feeds without a
     * companion row survive with NULL in these columns.
     */
    private val FEED_FOLDER_COLUMNS = setOf("folder_id", "folder_updated_at")

    /** Folder and tag edge kinds in `ks_v2_edge`, with their transport tables. */
    private val EDGE_KIND_TABLES: List<Pair<String, String>> = listOf(
        "folder" to "folder_v2_edges",
        "tag" to "tag_v2_edges",
    )

    /**
     * Copies rows the target references but lacks: feeds referenced by
     * `articles`/`feed_tags`, tags referenced by `feed_tags`, folders
     * referenced by `feeds`, and the folder topology around folder
     * assignments that are still unresolved.
     */
    val closureStatements: List<String> = listOf(
        "INSERT INTO main.feeds (${columns(table("feeds"))}) " +
            "SELECT ${columns(table("feeds"))} FROM ${source("feeds")} " +
            "WHERE id IN (SELECT feed_id FROM main.articles " +
            "UNION SELECT feed_id FROM main.feed_tags) " +
            "AND id NOT IN " +
            "(SELECT id FROM main.feeds)",
        // `feed_tags.tag_id` closure.
        "INSERT INTO main.tags (${columns(table("tags"))}) " +
            "SELECT ${columns(table("tags"))} FROM src.tags " +
            "WHERE id IN (SELECT tag_id FROM main.feed_tags) " +
            "AND id NOT IN " +
            "(SELECT id FROM main.tags)",
        // `feeds.folder_id` closure.
        "INSERT INTO main.folders (${columns(table("folders"))}) " +
            "SELECT ${columns(table("folders"))} FROM src.folders " +
            "WHERE id IN (SELECT folder_id FROM main.feeds WHERE folder_id IS NOT NULL) " +
            "AND id NOT IN " +
            "(SELECT id FROM main.folders)",
        // Folder topology closure: for a folder still missing from the target,
        // ship the folder edges of its connected component and the full
        // `folders` rows of that component.
        UNRESOLVED_FOLDER_IDENTITY +
            " INSERT OR IGNORE INTO main.folder_v2_edges (v2_id, id) " +
            "SELECT v2_id, id FROM src.ks_v2_edge WHERE kind = 'folder' " +
            "AND (id IN (SELECT node FROM ks_component) OR v2_id IN (SELECT node FROM ks_component))",
        UNRESOLVED_FOLDER_IDENTITY +
            " INSERT INTO main.folders (${columns(table("folders"))}) " +
            "SELECT ${columns(table("folders"))} FROM src.folders " +
            "WHERE id IN (SELECT node FROM ks_component) AND id NOT IN " +
            "(SELECT id FROM main.folders)",
    )

    /** The unresolved-assignment fixpoint, shared by the two topology closure statements. */
    private val UNRESOLVED_FOLDER_IDENTITY: String
        get() = "WITH RECURSIVE ks_adj(a, b) AS (" +
            "SELECT v2_id, id FROM src.ks_v2_edge WHERE kind = 'folder' " +
            "UNION SELECT id, v2_id FROM src.ks_v2_edge WHERE kind = 'folder'), " +
            "ks_component(node) AS (" +
            "SELECT folder_id FROM main.feeds WHERE folder_id IS NOT NULL " +
            "AND folder_id NOT IN (SELECT id FROM main.folders) " +
            "UNION SELECT j.b FROM ks_component c JOIN ks_adj j ON j.a = c.node)"

    /** Drops platform-specific tables from the target. */
    val platformCleanupStatements: List<String> = listOf(
        "DROP TABLE IF EXISTS main.android_metadata",
    )

    /**
     * The transport closure validations (see [SyncValidationSql]) with their
     * row reads qualified to the `main` database.
     */
    val closureChecks: List<SyncValidationSql.ClosureCheck> =
        SyncValidationSql.transportClosureChecks.map { check ->
            check.copy(query = qualifyMain(check.query))
        }

    /** Points an unqualified row read at the attached `main` database. */
    private fun qualifyMain(query: String): String {
        var q = query
        // The word-boundary pattern rewrites "FROM feeds" to "FROM main.feeds" but leaves "FROM
        // feed_tags" alone, because the underscore is a word character and blocks the match after
        // "feeds". Text that already reads "FROM main.x" is not matched. Only FROM clauses are
        // rewritten, not JOIN targets.
        for (name in listOf("feeds", "folders", "articles", "feed_tags", "tags", "folder_v2_edges")) {
            q = q.replace(Regex("\\bFROM $name\\b"), "FROM main.$name")
        }
        return q
    }

    /** The attached source for [name], folder-enriched for `feeds`. */
    private fun source(name: String): String {
        // Every table except feeds is read straight from the attached source.
        if (name != "feeds") return "$SOURCE.$name"
        // Keeps the transport column order and takes the folder columns from the companion table,
        // so columns id, title, folder_id give "f.id AS id, f.title AS title, r.folder_id AS
        // folder_id". The AS names let outer SELECTs use the plain column list.
        val list = table(name).columnNames.joinToString(", ") { c ->
            if (c in FEED_FOLDER_COLUMNS) "r.$c AS $c" else "f.$c AS $c"
        }
        // Aliasing the subquery as feeds lets it stand wherever a table name goes in FROM,
        // including the closure and full statements.
        return "(SELECT $list FROM $SOURCE.feeds f LEFT JOIN $SOURCE.ks_feed_folder_raw r " +
            "ON r.feed_id = f.id) AS feeds"
    }

    /**
     * The outbox keys captured for [tbl] up to [baseline] as a subquery body,
     * reading the outbox [column].
     */
    private fun outboxKeys(tbl: String, baseline: Long, column: String = "pk"): String =
        "SELECT $column FROM $SOURCE.sync_outbox WHERE tbl = '$tbl' AND seq <= $baseline"

    /**
     * Per-table statements assembling the delta of changes captured up to
     * [baseline]. Each inserts the **current** state of every row with
     * captured changes:
     *
     * * `folders` / `feeds` / `tags` filter on their own `id` key.
     * * `articles` filter on the key and apply the `heavy` rule.
     * * `feed_tags` key on the `(feed_id, tag_id)` composite.
     * * `global_settings` match their `key` column against the outbox `pk`.
     *
     * The closure statements and the captured edges follow.
     */
    fun deltaStatements(baseline: Long): List<String> {
        // The baseline is interpolated into the SQL as a number, so it is checked here and fails
        // with IllegalArgumentException when negative.
        require(baseline >= 0) { "Negative high-water mark" }
        val list = mutableListOf<String>()
        // These three tables share one shape: a row is selected when its id is among the captured
        // pk values. A key captured several times still matches once, because IN does not multiply
        // rows.
        for (name in listOf("folders", "feeds", "tags")) {
            val t = table(name)
            // Rows are read in their current source state. A captured key whose row no longer
            // exists in the source selects nothing.
            list += "INSERT INTO main.$name (${columns(t)}) SELECT ${columns(t)} " +
                "FROM ${source(name)} WHERE id IN (${outboxKeys(name, baseline)})"
        }
        // Heavy columns are kept only if some captured change of the article was heavy.
        list += run {
            val t = table("articles")
            // The heavy flag comes from the grouped outbox subquery below. An article captured
            // three times with heavy 0, 1, 0 gets MAX 1 and ships both columns; one captured only
            // with 0 ships NULL in both.
            val content = t.columnNames.joinToString(", ") { col ->
                if (col == "content" || col == "summary") {
                    "CASE WHEN k.heavy = 1 THEN a.$col ELSE NULL END AS $col"
                } else {
                    "a.$col"
                }
            }
            "INSERT INTO main.articles (${columns(t)}) SELECT $content FROM " +
                "(SELECT pk, MAX(heavy) AS heavy FROM $SOURCE.sync_outbox WHERE tbl = 'articles' AND seq <= $baseline " +
                "GROUP BY pk) k JOIN $SOURCE.articles a ON a.id = k.pk"
        }
        run {
            // feed_tags has a composite key: outbox pk is matched to feed_id and pk2 to tag_id.
            val t = table("feed_tags")
            // DISTINCT collapses repeated captures of the same pair, so the join yields one row
            // per link rather than one per capture.
            list += "INSERT INTO main.feed_tags (${columns(t)}) " +
                "SELECT ${columns(t, "ft")} FROM $SOURCE.feed_tags ft " +
                "JOIN (SELECT DISTINCT pk, pk2 FROM $SOURCE.sync_outbox " +
                "WHERE tbl = 'feed_tags' AND seq <= $baseline) k " +
                "ON ft.feed_id = k.pk AND ft.tag_id = k.pk2"
        }
        run {
            val t = table("global_settings")
            // Settings are keyed by their key column, which the outbox stores in pk.
            list += "INSERT INTO main.global_settings (${columns(t)}) " +
                "SELECT ${columns(t)} FROM $SOURCE.global_settings " +
                "WHERE key IN (${outboxKeys("global_settings", baseline)})"
        }
        // Must follow the per-table inserts because the closure reads main.articles,
        // main.feed_tags and main.feeds to find references. Feeds are closed before folders, so
        // folders referenced by feeds added through closure are also shipped.
        list += closureStatements
        // Appended after the closure so the OR IGNORE inserts skip folder edges that the topology
        // closure already wrote.
        list += capturedEdgeStatements(baseline)
        return list
    }

    /**
     * `OR IGNORE` inserts of the folder/tag and feed edges captured in the
     * outbox up to [baseline], taken from the outbox key pairs.
     */
    private fun capturedEdgeStatements(baseline: Long): List<String> =
        EDGE_KIND_TABLES.map { (_, tbl) ->
            "INSERT OR IGNORE INTO main.$tbl (v2_id, id) SELECT pk, pk2 FROM $SOURCE.sync_outbox " +
                "WHERE tbl = '$tbl' AND seq <= $baseline"
        } + ("INSERT OR IGNORE INTO main.$FEED_EDGES (a, b) SELECT pk, pk2 FROM $SOURCE.sync_outbox " +
            "WHERE tbl = '$FEED_EDGES' AND seq <= $baseline")

    /**
     * Full-snapshot statements. With [withExcept] each statement excludes the
     * rows of the attached baseline (`ex`) via `EXCEPT`.
     */
    fun fullStatements(withExcept: Boolean): List<String> {
        val list = mutableListOf<String>()
        for (t in TransportSchema.SYNCED_TABLES) {
            // EXCEPT compares whole rows, so a source row that differs from the baseline in any
            // column is kept and an identical one is dropped. For feeds the enriched subquery is
            // compared, so a changed folder assignment alone keeps the row. EXCEPT also removes
            // duplicate rows.
            val except = if (withExcept) " EXCEPT SELECT ${columns(t)} FROM $EXCEPT.${t.name}" else ""
            list += "INSERT INTO main.${t.name} (${columns(t)}) " +
                "SELECT ${columns(t)} FROM ${source(t.name)}$except"
        }
        // With EXCEPT, unchanged rows are left out of the snapshot. The closure then copies any
        // that inserted rows still reference, such as the feed of a changed article.
        list += closureStatements
        list += edgeStatements(withExcept)
        return list
    }

    /**
     * Copies the folder/tag edges from `ks_v2_edge` and the feed edges from
     * `ks_feed_edge`. The folder/tag inserts use `OR IGNORE` so they no-op on
     * rows already present, e.g. shipped by the closure statements.
     */
    fun edgeStatements(withExcept: Boolean): List<String> {
        val list = mutableListOf<String>()
        for ((kind, tbl) in EDGE_KIND_TABLES) {
            val ex = if (withExcept) " EXCEPT SELECT v2_id, id FROM $EXCEPT.$tbl" else ""
            // The kind column splits the single ks_v2_edge source into the two transport tables.
            list += "INSERT OR IGNORE INTO main.$tbl (v2_id, id) SELECT v2_id, id FROM $SOURCE.ks_v2_edge WHERE kind = '$kind'$ex"
        }
        val feedEx = if (withExcept) " EXCEPT SELECT a, b FROM $EXCEPT.$FEED_EDGES" else ""
        // A plain INSERT, unlike the folder/tag inserts, since no closure statement here writes
        // feed_edges.
        list += "INSERT INTO main.$FEED_EDGES (a, b) SELECT a, b FROM $SOURCE.ks_feed_edge$feedEx"
        return list
    }
}
