/*
 * Copies the local database to destPath through a statement from SnapshotSql, then reopens the
 * copy and runs cleanup SQL on it.
 */
package works.merc.keryx.app.platform

import io.requery.android.database.sqlite.SQLiteDatabase

import java.io.File

import works.merc.keryx.app.domain.SnapshotSql

internal object DatabaseSnapshot {
    fun exportForUpload(localDbPath: String, destPath: String) {
        // Clears any earlier file at destPath first; a missing file is ignored.
        File(destPath).delete()
        SQLiteDatabase.openOrCreateDatabase(
            localDbPath,
            null,
            NoOpDatabaseErrorHandler,
        ).use { src ->
            src.setBusyTimeout()
            src.execSQL(SnapshotSql.vacuumIntoStatement(destPath))
        }
        // Opens the copy only after use has closed the source, so cleanup runs on the completed
        // copy.
        SQLiteDatabase.openOrCreateDatabase(
            destPath,
            null,
            NoOpDatabaseErrorHandler,
        ).use { dest ->
            SnapshotSql.cleanupStatements(augmentingTables = listOf("android_metadata")).forEach { sql ->
                dest.execSQL(sql)
            }
        }
    }
}
