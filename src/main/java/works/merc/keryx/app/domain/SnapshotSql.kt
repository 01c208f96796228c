package works.merc.keryx.app.domain

import works.merc.keryx.app.data.local.FtsManager

/** SQL for a snapshot of the local database: a VACUUM INTO copy, cleaned of what is not the app's data. */
internal object SnapshotSql {
    fun vacuumIntoStatement(destPath: String): String = DeltaExportSql.vacuumInto(destPath)

    /**
     * Drops the platform's [augmentingTables] and the device-local full-text index with its
     * triggers from the copy.
     */
    fun cleanupStatements(augmentingTables: List<String>): List<String> =
        augmentingTables.map { "DROP TABLE IF EXISTS main.$it" } + FtsManager.DROP_STATEMENTS
}
