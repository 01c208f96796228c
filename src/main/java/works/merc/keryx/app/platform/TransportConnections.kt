/*
 * Maps each open mode to native SQLite open flags, opens the file through requery's
 * SQLiteDatabase, and wraps it as a TransportConnection. It also classifies failures by walking a
 * throwable's cause chain to a fixed depth, asking DatabaseMerger about each link and returning
 * the first category found.
 */
package works.merc.keryx.app.platform

import io.requery.android.database.sqlite.SQLiteDatabase
import works.merc.keryx.app.domain.SqliteFailureCategory

/**
 * Opens transport database connections in a given mode (see
 * [TransportConnection]) and classifies SQLite failures with
 * [failureCategory].
 */
object TransportConnections {
    /** Opens the database at [path] using [mode]. */
    fun open(path: String, mode: TransportOpenMode): TransportConnection {
        // Native SQLite open flags: READONLY = 1, READWRITE = 2, CREATE = 4.
        val flags = when (mode) {
            TransportOpenMode.READ_ONLY -> 1
            TransportOpenMode.READ_WRITE -> 2
            // CREATE combines READWRITE (2) with CREATE (4), giving 2 | 4 = 6.
            TransportOpenMode.CREATE -> 6
        }
        val database = SQLiteDatabase.openDatabase(path, null, flags, NoOpDatabaseErrorHandler)
        return RequeryTransportConnection(database)
    }

    /**
     * Classifies [failure] into the shared SQLite failure taxonomy, if it is a
     * SQLite failure (directly, or anywhere in its cause chain), else null.
     */
    fun failureCategory(failure: Throwable): SqliteFailureCategory? {
        var cause: Throwable? = failure
        // Bound the walk of the cause chain.
        repeat(CAUSE_CHAIN_MAX_DEPTH) {
            // A null cause ends the walk early, so a failure with no SQLite link in its short
            // chain yields null.
            val current = cause ?: return null
            with(DatabaseMerger) { current.failureCategory() }?.let { return it }
            cause = current.cause
        }
        return null
    }

    /**
     * Limits the walk to the failure itself plus seven causes; a deeper SQLite cause is not found
     * and yields null.
     */
    private const val CAUSE_CHAIN_MAX_DEPTH: Int = 8
}
