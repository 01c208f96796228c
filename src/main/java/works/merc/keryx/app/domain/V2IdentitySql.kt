/*
 * Resolves folder and tag identities and re-keys their rows, as one fixed list of SQL statements
 * that refer to the `main` and `cloud` schemas. The list runs folders first, then tags, and each
 * kind goes through three phases in order: build its canon map, fold the cloud rows into staging,
 * then re-key main. The cloud and main phases both join on the kind's canon table, so the canon
 * table has to be rebuilt first. `ks_identity_adj` and `ks_identity_candidate` are shared by both
 * kinds and emptied at the start of each kind's pass, while each kind keeps its own canon table,
 * so `ks_folder_canon` still exists while tags are processed.
 */
package works.merc.keryx.app.domain

/**
 * SQL that resolves folder and tag identities into canonical ids and re-keys
 * rows onto them.
 *
 * For each kind, the ids linked by `ks_v2_edge` and `ks_id_remap` form an
 * adjacency graph. Every id is mapped to the smallest candidate id reachable
 * from it (`ks_<kind>_canon`). Cloud rows are then folded into a staging
 * table under their canonical ids, and main rows are upserted onto their
 * canonical ids with a column-by-column LWW merge. After that, dependent rows
 * and pending outbox entries are re-pointed, the moves are recorded, and the
 * superseded rows are deleted.
 */
object V2IdentitySql {
    /**
     * "id" must stay first, because the cloud fold and the main re-key replace the first column
     * with the canonical id and copy `drop(1)` as the remaining columns.
     */
    internal val FOLDER_COLUMNS = listOf(
        "id", "name", "sort_order",
        "deleted_at", "updated_at", "created_at",
        "name_updated_at", "sort_order_updated_at", "v2_id",
    )

    /**
     * As with folders, "id" comes first, and the order must line up entry for entry with the types
     * listed in [TAGS].
     */
    internal val TAG_COLUMNS = listOf(
        "id", "name", "color", "sort_order",
        "deleted_at", "updated_at", "created_at",
        "name_updated_at", "color_updated_at", "sort_order_updated_at",
        "v2_id",
    )

    /**
     * `columns` and `columnTypes` are paired by position through `zip`, which stops at the shorter
     * list, so the two lists must have the same length and order.
     */
    private class Kind(
        val table: String,
        val kind: String, // ks_id_remap.kind value / canon table suffix
        val columns: List<String>,
        val columnTypes: List<String>,
        val groups: List<LwwGroup>,
        /** Statements run after the moves have been recorded and before the
         *  superseded rows are deleted. Empty for everything else. */
        val afterRecorded: List<String> = emptyList(),
    ) {
        /** `ks_<kind>_canon` — temp map from each superseded id to its
         *  canonical id. */
        val canon = V2IdentitySql.canonTable(kind)

        /** `ks_cloud_<table>` — temp staging of the cloud rows under their
         *  canonical ids. */
        val cloudFold = V2IdentitySql.cloudTable(table)
    }

    /**
     * The types follow [FOLDER_COLUMNS] position by position; for example, the third entry
     * `sort_order` pairs with "INTEGER". The `afterRecorded` update selects feeds by the canon
     * table rather than by `folders`, so it works even though the superseded folder rows still
     * exist. A feed with no row in `ks_feed_folder_resolved` gets NULL in both columns, because a
     * scalar subquery with no rows yields NULL.
     */
    private val FOLDERS = Kind(
        table = "folders",
        kind = "folder",
        columns = FOLDER_COLUMNS,
        columnTypes = listOf(
            "TEXT", "TEXT", "INTEGER",
            "INTEGER", "INTEGER", "INTEGER",
            "INTEGER", "INTEGER", "TEXT",
        ),
        groups = RowFold.FOLDER_GROUPS,
        // Folder membership is recorded on `feeds` itself (folder_id /
        // folder_updated_at). Feeds that still point at a superseded folder
        // take their resolved folder and stamp.
        afterRecorded = listOf(
            """
            UPDATE main.feeds SET
                folder_id = (SELECT v.folder_id FROM main.ks_feed_folder_resolved v WHERE v.feed_id = main.feeds.id),
                folder_updated_at = (SELECT v.folder_updated_at FROM main.ks_feed_folder_resolved v WHERE v.feed_id = main.feeds.id)
            WHERE folder_id IN (SELECT id FROM ${canonTable("folder")})
            """.trimIndent(),
        ),
    )

    /**
     * Tags have no `afterRecorded` statements; their dependent `feed_tags` rows are re-keyed by
     * [tagChildren], which the build loop passes to [mainRekey].
     */
    private val TAGS = Kind(
        table = "tags",
        kind = "tag",
        columns = TAG_COLUMNS,
        columnTypes = listOf(
            "TEXT", "TEXT", "TEXT", "INTEGER",
            "INTEGER", "INTEGER", "INTEGER",
            "INTEGER", "INTEGER", "INTEGER", "TEXT",
        ),
        groups = RowFold.TAG_GROUPS,
    )

    /** Re-keys `feed_tags` onto canonical tag ids. Rows that end up on the
     *  same (feed_id, tag_id) pair are merged in a staging table first, then
     *  the duplicates are dropped, the rest re-pointed, and the merged stamps
     *  written back. */
    private val tagChildren = listOf(
        "CREATE TEMP TABLE IF NOT EXISTS ks_identity_feed_tag_fold (feed_id TEXT NOT NULL, tag_id TEXT NOT NULL, deleted_at INTEGER, updated_at INTEGER NOT NULL, PRIMARY KEY (feed_id, tag_id)) WITHOUT ROWID",
        "DELETE FROM ks_identity_feed_tag_fold",
        """
        INSERT INTO ks_identity_feed_tag_fold (feed_id, tag_id, deleted_at, updated_at)
        SELECT ft.feed_id, COALESCE(m.canonical_id, ft.tag_id), ft.deleted_at, ft.updated_at
        FROM main.feed_tags ft LEFT JOIN ${TAGS.canon} m ON m.id = ft.tag_id
        WHERE m.id IS NOT NULL
           OR EXISTS (SELECT 1 FROM main.feed_tags o JOIN ${TAGS.canon} mo ON mo.id = o.tag_id
                      WHERE o.feed_id = ft.feed_id AND mo.canonical_id = ft.tag_id)
        ON CONFLICT(feed_id, tag_id) DO UPDATE SET
            ${SyncLww.upsertAssignments(SyncLww.FEED_TAG).joinToString(",\n            ")}
        """.trimIndent(),
        // Drop superseded rows whose feed already has the canonical tag.
        """
        DELETE FROM main.feed_tags
        WHERE tag_id IN (SELECT id FROM ${TAGS.canon})
          AND EXISTS (SELECT 1 FROM main.feed_tags k JOIN ${TAGS.canon} m ON m.canonical_id = k.tag_id
                      WHERE m.id = main.feed_tags.tag_id AND k.feed_id = main.feed_tags.feed_id)
        """.trimIndent(),
        // Of several superseded rows mapping to the same canonical tag, keep the smallest tag_id.
        """
        DELETE FROM main.feed_tags
        WHERE tag_id IN (SELECT id FROM ${TAGS.canon})
          AND EXISTS (SELECT 1 FROM main.feed_tags o
                      JOIN ${TAGS.canon} mo ON mo.id = o.tag_id
                      JOIN ${TAGS.canon} ms ON ms.id = main.feed_tags.tag_id
                      WHERE o.feed_id = main.feed_tags.feed_id AND mo.canonical_id = ms.canonical_id
                        AND o.tag_id < main.feed_tags.tag_id)
        """.trimIndent(),
        "UPDATE main.feed_tags SET tag_id = (SELECT m.canonical_id FROM ${TAGS.canon} m WHERE m.id = main.feed_tags.tag_id) WHERE tag_id IN (SELECT id FROM ${TAGS.canon})",
        """
        UPDATE main.feed_tags SET deleted_at = f.deleted_at, updated_at = f.updated_at
        FROM ks_identity_feed_tag_fold f
        WHERE f.feed_id = main.feed_tags.feed_id AND f.tag_id = main.feed_tags.tag_id
          AND (f.deleted_at IS NOT main.feed_tags.deleted_at OR f.updated_at IS NOT main.feed_tags.updated_at)
        """.trimIndent(),
        "UPDATE main.sync_outbox SET pk2 = (SELECT m.canonical_id FROM ${TAGS.canon} m WHERE m.id = main.sync_outbox.pk2) WHERE tbl = 'feed_tags' AND pk2 IN (SELECT id FROM ${TAGS.canon})",
    )

    /**
     * Built once when the object is initialised. Object properties initialise in textual order, so
     * this must stay below [FOLDERS], [TAGS] and [tagChildren], or it would read them before they
     * are set.
     */
    private val statements: List<String> = buildList {
        // Folders get no child statements. Only the tag pass re-keys `feed_tags`, through
        // [tagChildren].
        for ((kind, children) in listOf(FOLDERS to emptyList<String>(), TAGS to tagChildren)) {
            addAll(canonical(kind))
            addAll(cloudFold(kind))
            addAll(mainRekey(kind, children))
        }
    }

    /** `ks_<kind>_canon` — see [Kind.canon]. */
    fun canonTable(kind: String): String = "ks_${kind}_canon"

    /** `ks_cloud_<table>` — see [Kind.cloudFold]. */
    fun cloudTable(table: String): String = "ks_cloud_$table"

    /** Column-by-column LWW merge for the folder/tag UPSERTs below, taken from
     *  [SyncLww.upsertAssignments] for each group. `created_at` keeps the
     *  earlier value; `v2_id` keeps the larger of two non-NULL values, and a
     *  NULL side yields the other. */
    private fun foldAssignments(kind: Kind): String =
        (
            kind.groups.flatMap { SyncLww.upsertAssignments(it) } +
                "created_at = MIN(created_at, excluded.created_at)" +
                ("v2_id = CASE WHEN v2_id IS NULL THEN excluded.v2_id " +
                "WHEN excluded.v2_id IS NULL THEN v2_id " +
                "ELSE MAX(v2_id, excluded.v2_id) END")
            ).joinToString(",\n    ")

    /**
     * Builds the per-kind map from each superseded id to its canonical id, shared by the cloud
     * fold and the main re-key.
     */
    private fun canonical(kind: Kind): List<String> {
        val canon = kind.canon

        // Each edge and each remap is inserted in both directions, so the graph is undirected and
        // every id in a connected component reaches the same set of nodes. Worked example: an edge
        // with id `c` and v2_id `x`, a remap from `b` to `c`, and `b` present in main. The
        // candidates are {`b`, `c`}, every start reaches {`b`, `c`, `x`}, and the minimum
        // candidate is `b`. That gives the rows c→b and x→b, while b is dropped by HAVING. A
        // component with no candidate yields no rows. Because UNION discards repeated (start,
        // node) pairs, the recursion ends even on cycles. MIN compares the TEXT ids as strings.
        return listOf(
            "CREATE TEMP TABLE IF NOT EXISTS ks_identity_adj (a TEXT NOT NULL, b TEXT NOT NULL, PRIMARY KEY (a, b)) WITHOUT ROWID",
            "DELETE FROM ks_identity_adj",
            "INSERT OR IGNORE INTO ks_identity_adj (a, b) SELECT v2_id, id FROM main.ks_v2_edge WHERE kind = '${kind.kind}'",
            "INSERT OR IGNORE INTO ks_identity_adj (a, b) SELECT id, v2_id FROM main.ks_v2_edge WHERE kind = '${kind.kind}'",
            "INSERT OR IGNORE INTO ks_identity_adj (a, b) SELECT old_id, new_id FROM main.ks_id_remap WHERE kind = '${kind.kind}'",
            "INSERT OR IGNORE INTO ks_identity_adj (a, b) SELECT new_id, old_id FROM main.ks_id_remap WHERE kind = '${kind.kind}'",
            "CREATE TEMP TABLE IF NOT EXISTS ks_identity_candidate (id TEXT NOT NULL PRIMARY KEY) WITHOUT ROWID",
            "DELETE FROM ks_identity_candidate",
            "INSERT OR IGNORE INTO ks_identity_candidate (id) SELECT id FROM main.ks_v2_edge WHERE kind = '${kind.kind}'",
            "INSERT OR IGNORE INTO ks_identity_candidate (id) SELECT id FROM main.${kind.table} WHERE id IN (SELECT a FROM ks_identity_adj)",
            "INSERT OR IGNORE INTO ks_identity_candidate (id) SELECT id FROM cloud.${kind.table} WHERE id IN (SELECT a FROM ks_identity_adj)",
            "CREATE TEMP TABLE IF NOT EXISTS $canon (id TEXT NOT NULL PRIMARY KEY, canonical_id TEXT NOT NULL) WITHOUT ROWID",
            "DELETE FROM $canon",
            // Map every id to the smallest candidate id reachable from it, when that differs from itself.
            """
            WITH RECURSIVE ks_reach(start, node) AS (
                SELECT DISTINCT a, a FROM ks_identity_adj
                UNION
                SELECT r.start, j.b FROM ks_reach r JOIN ks_identity_adj j ON j.a = r.node
            )
            INSERT INTO $canon (id, canonical_id)
            SELECT start, MIN(node) FROM ks_reach
            WHERE node IN (SELECT id FROM ks_identity_candidate)
            GROUP BY start
            HAVING MIN(node) <> start
            """.trimIndent(),
        )
    }

    /**
     * Stages the cloud rows under their canonical ids; a cloud row with no mapping keeps its own
     * id through COALESCE. When two cloud rows land on the same canonical id, ON CONFLICT merges
     * them with [foldAssignments]. `WHERE true` keeps SQLite from reading the upsert's ON as part
     * of the SELECT's join. The DELETE is needed because the table, once created, survives later
     * runs.
     */
    private fun cloudFold(kind: Kind): List<String> {
        val fold = kind.cloudFold
        // The type listed for "id" is ignored here; for folders the result starts "id TEXT NOT
        // NULL PRIMARY KEY, name TEXT, sort_order INTEGER".
        val colDefs = kind.columns.zip(kind.columnTypes)
            .joinToString(", ") { (col, type) ->
                if (col == "id") "id TEXT NOT NULL PRIMARY KEY" else "$col $type"
            }
        val cols = kind.columns
        val otherCols = cols.drop(1)
        return listOf(
            "CREATE TEMP TABLE IF NOT EXISTS $fold ($colDefs)",
            "DELETE FROM $fold",
            """
            INSERT INTO $fold (${cols.joinToString(", ")})
            SELECT COALESCE(m.canonical_id, c.id), ${otherCols.joinToString(", ") { "c.$it" }}
            FROM cloud.${kind.table} c LEFT JOIN ${kind.canon} m ON m.id = c.id
            WHERE true
            ON CONFLICT(id) DO UPDATE SET
                ${foldAssignments(kind)}
            """.trimIndent(),
        )
    }

    /** Re-key of one folder/tag kind in main: upsert every mapped row onto
     *  its canonical id, run the [children] re-keys, re-point the outbox,
     *  record the moves, run [Kind.afterRecorded], then delete the superseded
     *  rows. */
    private fun mainRekey(kind: Kind, children: List<String>): List<String> {
        // `otherCols` assumes "id" is the first column, as in [FOLDER_COLUMNS] and [TAG_COLUMNS].
        val cols = kind.columns
        val otherCols = cols.drop(1)
        return buildList {
            // Copies every superseded row onto its canonical id. If the canonical row is missing
            // from main, for example because it exists only in cloud, a plain insert creates it.
            // Otherwise, and when several superseded rows share one canonical id, they are merged
            // into it one by one. The superseded rows stay in place until the final DELETE.
            add(
                """
                INSERT INTO main.${kind.table} (${cols.joinToString(", ")})
                SELECT m.canonical_id, ${otherCols.joinToString(", ") { "t.$it" }}
                FROM main.${kind.table} t JOIN ${kind.canon} m ON m.id = t.id
                WHERE true
                ON CONFLICT(id) DO UPDATE SET
                    ${foldAssignments(kind)}
                """.trimIndent(),
            )
            // The children run once the canonical parent rows exist and while the superseded ones
            // still exist, so their joins against the canon table still resolve.
            addAll(children)
            addAll(
                listOf(
                    // Re-point the outbox's pending ops at the canonical id
                    // before the superseded rows are deleted.
                    "UPDATE main.sync_outbox SET pk = (SELECT m.canonical_id FROM ${kind.canon} m WHERE m.id = main.sync_outbox.pk) " +
                        "WHERE tbl = '${kind.table}' AND pk IN (SELECT id FROM ${kind.canon})",
                ),
            )
            // Moves are recorded before the delete, so `ks_id_remap` keeps every old-to-new pair.
            addAll(recordMoves(kind))
            // For folders this re-points `feeds`; for tags the list is empty.
            addAll(kind.afterRecorded)
            // The delete never removes a canonical row, because a canonical id is the minimum of
            // its own component and so is excluded from the canon table's keys.
            add("DELETE FROM main.${kind.table} WHERE id IN (SELECT id FROM ${kind.canon})")
        }
    }

    /** Records every resolved move in [kind] that `ks_id_remap` doesn't
     *  already hold, through [IdRemapSql.foldStatements]. */
    private fun recordMoves(kind: Kind): List<String> {
        // Emits `(kind, old_id, new_id)` triples for every canon entry not already in
        // `ks_id_remap` as that exact pair. An existing remap with the same `old_id` but a
        // different `new_id` therefore does not suppress the new triple.
        val source =
            "SELECT '${kind.kind}', c.id, c.canonical_id FROM ${kind.canon} c " +
                "WHERE NOT EXISTS (SELECT 1 FROM main.ks_id_remap r " +
                "WHERE r.kind = '${kind.kind}' AND r.old_id = c.id AND r.new_id = c.canonical_id)"
        // The triples are handed to [IdRemapSql.foldStatements] as a SELECT source, and its
        // statements are added to the sequence in the order it returns them.
        return IdRemapSql.foldStatements(source)
    }

    /** The full SQL sequence: for folders, then tags, rebuild the canon map,
     *  fold the cloud rows, and re-key main (tags also re-key `feed_tags`). */
    fun getStatements(): List<String> = statements
}
