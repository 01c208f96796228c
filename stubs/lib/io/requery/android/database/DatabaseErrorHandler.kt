/*
 * Stand-in for io.requery:sqlite-android (not served by any registry): the corruption callback
 * that SQLiteDatabase.openDatabase takes. See sqlite/SQLiteDatabase.kt.
 */
package io.requery.android.database

import io.requery.android.database.sqlite.SQLiteDatabase

/** Told when SQLite reports the database at hand as corrupt. */
interface DatabaseErrorHandler {
    fun onCorruption(dbObj: SQLiteDatabase)
}
