package works.merc.keryx.app.platform

import io.requery.android.database.sqlite.SQLiteDatabase

/** A [TransportConnection] over a requery [SQLiteDatabase]; closing it closes the database. */
class RequeryTransportConnection(private val database: SQLiteDatabase) : TransportConnection {
    override fun exec(sql: String) = database.execSQL(sql)

    override fun queryRows(sql: String): List<List<String?>> = database.rawQuery(sql, null).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(List(cursor.columnCount) { cursor.getString(it) })
        }
    }

    override fun <T> transaction(block: () -> T): T {
        database.beginTransaction()
        try {
            return block().also { database.setTransactionSuccessful() }
        } finally {
            database.endTransaction()
        }
    }

    override fun close() = database.close()
}

/** Waits up to five seconds on a locked database instead of failing at once. */
internal fun SQLiteDatabase.setBusyTimeout() {
    // The pragma answers with a row, so it goes through a cursor rather than execSQL.
    rawQuery("PRAGMA busy_timeout = 5000", null).use { it.moveToFirst() }
}

/** The database's `PRAGMA user_version`. */
internal fun SQLiteDatabase.userVersion(): Long = version.toLong()
