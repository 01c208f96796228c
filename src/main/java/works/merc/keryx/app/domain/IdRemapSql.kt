/*
 * Writes id moves into ks_id_remap so each stored route keeps ending at the newest id.
 * foldStatements wraps any row source in a CTE that is repeated in front of each of the three
 * statements, and record runs a prebuilt copy of them for one move.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.SqlDriver

/**
 * Records id moves into `ks_id_remap`, folding routes at write time: step one deletes stored routes
 * starting from a move's new id, step two re-points stored routes that end at a move's old id, and
 * step three inserts the moves themselves. Moves whose old and new ids are equal are skipped.
 */
internal object IdRemapSql {
    private const val ONE_MOVE = "VALUES (?, ?, ?)"
    /**
     * Built once; since every statement repeats the source, each needs its own three bindings.
     */
    private val oneMoveStatements = foldStatements(ONE_MOVE)

    /** Builds the three fold statements over [source], which yields (kind, old_id, new_id) rows. */
    fun foldStatements(source: String): List<String> {
        val src = "WITH ks_remap_src(kind, old_id, new_id) AS ($source), " +
            "ks_remap_moves AS (SELECT kind, old_id, new_id FROM ks_remap_src WHERE old_id <> new_id) "
        // Example: stored a→c and b→c, then move c→b: b→c is deleted, a→c becomes a→b, and c→b is
        // added, so no b→b self route appears.
        return listOf(
            src +
                "DELETE FROM main.ks_id_remap WHERE EXISTS (SELECT 1 FROM ks_remap_moves m " +
                "WHERE m.kind = ks_id_remap.kind AND m.new_id = ks_id_remap.old_id)",
            src +
                "UPDATE main.ks_id_remap SET new_id = (SELECT m.new_id FROM ks_remap_moves m " +
                "WHERE m.kind = ks_id_remap.kind AND m.old_id = ks_id_remap.new_id) " +
                "WHERE EXISTS (SELECT 1 FROM ks_remap_moves m WHERE m.kind = ks_id_remap.kind AND m.old_id = ks_id_remap.new_id)",
            src +
                "INSERT OR REPLACE INTO main.ks_id_remap (kind, old_id, new_id) " +
                "SELECT kind, old_id, new_id FROM ks_remap_moves",
        )
    }

    /** Records a single move of [oldId] to [newId] for the given [kind]. */
    fun record(driver: SqlDriver, kind: String, oldId: String, newId: String) {
        for (statement in oneMoveStatements) {
            // A null identifier keeps the driver from caching the statement; the three
            // placeholders are bound from index 0.
            driver.execute(null, statement, 3) {
                bindString(0, kind)
                bindString(1, oldId)
                bindString(2, newId)
            }
        }
    }
}
