/*
 * Builds the SQLite query strings and checks that vet an imported database before it merges into
 * the live store. Reference checks return a row when a reference does not resolve, and type checks
 * built from `TableSpec` and `ColumnSpec` return the name of the first bad column. The callers run
 * these queries. `columnsProblem` compares the column sets reported by `tableInfoQuery` with the
 * specs, while `metaProblem` and `coverageProblem` compare a file's metadata and coverage rows
 * with its parsed `TransportFileName`. Every problem function stops at the first discrepancy and
 * returns its message, or returns null when nothing is wrong.
 */
package works.merc.keryx.app.domain

/**
 * SQL predicates that decide whether imported rows can enter the live store.
 */
object SyncValidationSql {
    /**
     * An invariant a merge must not break.
     *
     * @property description Names the invariant in error messages and diagnostics.
     * @property query A SQL query that returns a row if and only if the invariant fails.
     */
    data class ClosureCheck(val description: String, val query: String)

    /**
     * The invariants that decide whether imported rows may enter the store:
     * every reference from a feed, article or feed tag must reach an existing row.
     */
    val closureChecks: List<ClosureCheck> = listOf(
        ClosureCheck(
            description = "feeds.folder_id",
            query = "SELECT 1 FROM feeds f WHERE f.folder_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM folders d WHERE d.id = f.folder_id) LIMIT 1",
        ),
        ClosureCheck(
            description = "articles.feed_id",
            query = "SELECT 1 FROM articles a WHERE NOT EXISTS (SELECT 1 FROM feeds f WHERE f.id = a.feed_id) LIMIT 1",
        ),
        ClosureCheck(
            description = "feed_tags.feed_id",
            query = "SELECT 1 FROM feed_tags ft WHERE NOT EXISTS (SELECT 1 FROM feeds f WHERE f.id = ft.feed_id) LIMIT 1",
        ),
        ClosureCheck(
            description = "feed_tags.tag_id",
            query = "SELECT 1 FROM feed_tags ft WHERE NOT EXISTS (SELECT 1 FROM tags t WHERE t.id = ft.tag_id) LIMIT 1",
        ),
    )

    /**
     * The transport form of [closureChecks], over the transport schema.
     * A feed's folder counts as present when it is reachable from a folder
     * through `folder_v2_edges`, followed in both directions.
     */
    val transportClosureChecks: List<ClosureCheck> =
        listOf(
            ClosureCheck(
                description = "feeds.folder_id",
                query = "WITH RECURSIVE ks_adj(a, b) AS (SELECT v2_id, id FROM folder_v2_edges UNION SELECT id, v2_id FROM folder_v2_edges), ks_reach(node) AS (SELECT id FROM folders UNION SELECT j.b FROM ks_reach r JOIN ks_adj j ON j.a = r.node) SELECT 1 FROM feeds f WHERE f.folder_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM ks_reach r WHERE r.node = f.folder_id) LIMIT 1",
            ),
        ) + closureChecks.filter { it.description != "feeds.folder_id" }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b", which
     * SQLite reads back as the literal identifier.
     */
    private fun quote(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

    /**
     * A predicate, true for a row whose [column] cannot inhabit its kind.
     * A null passes only in a nullable column; a nullable column holding a
     * wrong-typed value is rejected too.
     */
    fun violation(column: ColumnSpec): String {
        val q = quote(column.name)
        val base = when (column.kind) {
            // An ID must be stored as text and must not be empty, so an integer 5 fails on typeof
            // and '' fails on the second test.
            ColumnKind.ID -> "typeof($q) <> 'text' OR $q = ''"
            ColumnKind.TEXT -> "typeof($q) <> 'text'"
            ColumnKind.INTEGER, ColumnKind.STAMP -> "typeof($q) <> 'integer'"
            // A boolean must be an integer 0 or 1, so the integer 2 and the text '1' both fail.
            ColumnKind.BOOLEAN -> "typeof($q) <> 'integer' OR $q NOT IN (0, 1)"
            ColumnKind.COUNT -> "typeof($q) <> 'integer' OR $q < 0"
        }
        // In a not-null column a NULL has typeof 'null', so it fails the base test. In a nullable
        // column the IS NOT NULL guard lets NULL pass and still tests any value that is present.
        return if (column.notNull) "($base)" else "($q IS NOT NULL AND ($base))"
    }

    /** A query that names the offending column, or returns no row when the table conforms. */
    fun typeViolationQuery(table: TableSpec): String {
        // The CASE arms follow column order, so when a row breaks several columns the first one in
        // the spec is named. The WHERE clause ORs the same predicates, so only failing rows reach
        // the CASE.
        val cases = table.columns.joinToString(" ") { "WHEN ${violation(it)} THEN '${it.name}'" }
        val where = table.columns.joinToString(" OR ") { violation(it) }
        return "SELECT CASE $cases END FROM ${quote(table.name)} WHERE $where LIMIT 1"
    }

    /**
     * Returns one row per column, hidden columns included, and the caller builds the map for
     * `columnsProblem` from these rows.
     */
    fun tableInfoQuery(table: String): String = "PRAGMA table_xinfo(${quote(table)})"

    /**
     * Compares [actualColumns] to the [expected] specification, matching case-insensitively
     * as SQLite does.
     *
     * @param rejectExtra Whether a column absent from the specification is itself a discrepancy.
     * @return A description of the first discrepancy, or null when the actual table conforms.
     */
    fun columnsProblem(
        expected: List<TableSpec>,
        actualColumns: Map<String, Set<String>>,
        rejectExtra: Boolean,
    ): String? {
        for (table in expected) {
            // A table with no entry, or with no columns, counts as missing. Names are lowercased
            // on both sides, so Title matches title.
            val actual = actualColumns[table.name].orEmpty().map { it.lowercase() }.toSet()
            if (actual.isEmpty()) return "missing table ${table.name}"
            table.columnNames.firstOrNull { it.lowercase() !in actual }?.let { missing ->
                return "missing column ${table.name}.$missing"
            }
            if (rejectExtra) {
                val defined = table.columnNames.map { it.lowercase() }.toSet()
                // Reports the extra column in its actual spelling, taken from the unlowered set.
                actualColumns[table.name].orEmpty()
                    .firstOrNull { it.lowercase() !in defined }
                    ?.let { extra -> return "unexpected column ${table.name}.$extra" }
            }
        }
        return null
    }

    /**
     * Agreement between `ks_meta` and the file name it is found under.
     * The payload corroborates the name; it never overrides its identity.
     * Only a positive decimal format is accepted as a version.
     */
    fun metaProblem(meta: Map<String, String>, name: TransportFileName): String? {
        // Checks every required key first, so the `getValue` calls below cannot throw.
        TransportSchema.MetaKeys.ALL.firstOrNull { it !in meta }?.let { return "ks_meta lacks $it" }

        val format = meta.getValue("format")
        // `DECIMAL` accepts 0, but a version must be positive, so "0" fails here. "007" fails the
        // regex because it is not canonical.
        if (!DECIMAL.matches(format) || format == "0") return "ks_meta.format is not a version"
        if (!DECIMAL.matches(meta.getValue("created_at"))) {
            return "ks_meta.created_at is not a time"
        }

        // The comparison is on strings, so only the exact rendering of the name's value matches. A
        // leading zero or a sign never passes `DECIMAL` anyway.
        if (meta["created_at"] != name.createdAt.toString()) {
            return "ks_meta.created_at does not match the file name"
        }
        if (meta["generation"] != name.generation) {
            return "ks_meta.generation does not match the file name"
        }
        if (meta["device"] != name.device) {
            return "ks_meta.device does not match the file name"
        }
        if (meta["kind"] != name.kind.metaValue) {
            return "ks_meta.kind does not match the file name"
        }
        if (meta["number"] != name.number.toString()) {
            return "ks_meta.number does not match the file name"
        }
        return null
    }

    /**
     * Shape checks on the coverage tables. A delta must carry neither table;
     * a base's vector must name well-formed devices, and its covered names
     * must be deltas of the same generation.
     */
    fun coverageProblem(
        name: TransportFileName,
        vectorDevices: List<String>,
        coveredNames: List<String>,
    ): String? {
        // A delta may carry neither coverage table, so an empty pair of lists is its only valid
        // form.
        if (name.kind == TransportFileKind.DELTA) {
            if (vectorDevices.isNotEmpty()) return "a delta carries ks_vector rows"
            if (coveredNames.isNotEmpty()) return "a delta carries ks_covered rows"
            return null
        }

        vectorDevices.firstOrNull { !TransportFileName.isSyncId(it) }?.let {
            return "ks_vector names a malformed device"
        }
        // The inner `return` statements exit `coverageProblem` itself, because `forEach` is
        // inlined, so the first bad entry ends the check.
        coveredNames.forEach { covered ->
            val coveredName = TransportFileName.parse(covered)
                ?: return "ks_covered holds a malformed name"
            if (coveredName.kind != TransportFileKind.DELTA) return "ks_covered names a base"
            if (coveredName.generation != name.generation) {
                return "ks_covered names another generation"
            }
        }
        return null
    }

    /** A canonical unsigned decimal of at most 18 digits. */
    private val DECIMAL = Regex("^(0|[1-9][0-9]{0,17})$")
}
