/*
 * Classifies a throwable as a local write failure by walking its cause chain. SQLite lock
 * exceptions map to BUSY, SQLiteFullException maps to DISK_FULL, and anything else maps to OTHER.
 */
package works.merc.keryx.app.platform

import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteTableLockedException
import works.merc.keryx.app.core.LocalWriteFailureKind

/**
 * Bounds the walk to eight throwables so that a cyclic or very deep cause chain cannot loop
 * forever. A match found deeper than that yields OTHER.
 */
private const val CAUSE_CHAIN_MAX_DEPTH = 8

fun Throwable.localWriteFailureKind(): LocalWriteFailureKind {
    var current: Throwable? = this
    repeat(CAUSE_CHAIN_MAX_DEPTH) {
        val throwable = current ?: return LocalWriteFailureKind.OTHER
        when (throwable) {
            is SQLiteDatabaseLockedException, is SQLiteTableLockedException ->
                return LocalWriteFailureKind.BUSY
            is SQLiteFullException -> return LocalWriteFailureKind.DISK_FULL
        }
        current = throwable.cause
    }
    return LocalWriteFailureKind.OTHER
}
