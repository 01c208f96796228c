/*
 * Stand-in for io.requery:sqlite-android, which no registry serves: the SQLiteDatabase that the
 * app's platform code (DatabaseMerger, DatabaseSnapshot, TransportConnections) opens its sync
 * files with. It hands all work to the framework's android.database.sqlite.SQLiteDatabase, takes
 * SQLite's own open flags as the callers pass them, and is a SupportSQLiteDatabase so that
 * SQLDelight's AndroidSqliteDriver can wrap it.
 */
package io.requery.android.database.sqlite

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteProgram
import android.database.sqlite.SQLiteStatement
import android.database.sqlite.SQLiteTransactionListener
import android.os.CancellationSignal
import android.util.Pair
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteProgram
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteStatement
import io.requery.android.database.DatabaseErrorHandler
import java.util.Locale
import android.database.sqlite.SQLiteDatabase as FrameworkDatabase

/** One open connection to a database file. */
class SQLiteDatabase private constructor(private val db: FrameworkDatabase) : SupportSQLiteDatabase {
    /** Runs a query with string arguments. */
    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)

    override fun execSQL(sql: String) = db.execSQL(sql)

    override fun execSQL(sql: String, bindArgs: Array<out Any?>) = db.execSQL(sql, bindArgs)

    override fun compileStatement(sql: String): SupportSQLiteStatement = Statement(db.compileStatement(sql))

    override fun query(query: String): Cursor = query(SimpleSQLiteQuery(query))

    override fun query(query: String, bindArgs: Array<out Any?>): Cursor = query(SimpleSQLiteQuery(query, bindArgs))

    override fun query(query: SupportSQLiteQuery): Cursor = query(query, null)

    override fun query(query: SupportSQLiteQuery, cancellationSignal: CancellationSignal?): Cursor =
        db.rawQueryWithFactory({ _, driver, editTable, program ->
            query.bindTo(Program(program))
            SQLiteCursor(driver, editTable, program)
        }, query.sql, emptyArray(), "", cancellationSignal)

    override fun insert(table: String, conflictAlgorithm: Int, values: ContentValues): Long =
        db.insertWithOnConflict(table, null, values, conflictAlgorithm)

    override fun delete(table: String, whereClause: String?, whereArgs: Array<out Any?>?): Int =
        db.delete(table, whereClause, whereArgs?.map { it?.toString() }?.toTypedArray())

    override fun update(
        table: String,
        conflictAlgorithm: Int,
        values: ContentValues,
        whereClause: String?,
        whereArgs: Array<out Any?>?,
    ): Int = db.updateWithOnConflict(table, values, whereClause, whereArgs?.map { it?.toString() }?.toTypedArray(), conflictAlgorithm)

    override fun beginTransaction() = db.beginTransaction()

    override fun beginTransactionNonExclusive() = db.beginTransactionNonExclusive()

    override fun beginTransactionWithListener(transactionListener: SQLiteTransactionListener) =
        db.beginTransactionWithListener(transactionListener)

    override fun beginTransactionWithListenerNonExclusive(transactionListener: SQLiteTransactionListener) =
        db.beginTransactionWithListenerNonExclusive(transactionListener)

    override fun endTransaction() = db.endTransaction()

    override fun setTransactionSuccessful() = db.setTransactionSuccessful()

    override fun inTransaction(): Boolean = db.inTransaction()

    override val isDbLockedByCurrentThread: Boolean get() = db.isDbLockedByCurrentThread

    override fun yieldIfContendedSafely(): Boolean = db.yieldIfContendedSafely()

    override fun yieldIfContendedSafely(sleepAfterYieldDelayMillis: Long): Boolean =
        db.yieldIfContendedSafely(sleepAfterYieldDelayMillis)

    override var version: Int
        get() = db.version
        set(value) { db.version = value }

    override val maximumSize: Long get() = db.maximumSize

    override fun setMaximumSize(numBytes: Long): Long = db.setMaximumSize(numBytes)

    override var pageSize: Long
        get() = db.pageSize
        set(value) { db.pageSize = value }

    override val isReadOnly: Boolean get() = db.isReadOnly

    override val isOpen: Boolean get() = db.isOpen

    override fun needUpgrade(newVersion: Int): Boolean = db.needUpgrade(newVersion)

    override val path: String? get() = db.path

    override fun setLocale(locale: Locale) = db.setLocale(locale)

    override fun setMaxSqlCacheSize(cacheSize: Int) = db.setMaxSqlCacheSize(cacheSize)

    override fun setForeignKeyConstraintsEnabled(enabled: Boolean) = db.setForeignKeyConstraintsEnabled(enabled)

    override fun enableWriteAheadLogging(): Boolean = db.enableWriteAheadLogging()

    override fun disableWriteAheadLogging() = db.disableWriteAheadLogging()

    override val isWriteAheadLoggingEnabled: Boolean get() = db.isWriteAheadLoggingEnabled

    override val attachedDbs: List<Pair<String, String>>? get() = db.attachedDbs

    override val isDatabaseIntegrityOk: Boolean get() = db.isDatabaseIntegrityOk

    override fun close() = db.close()

    /** Binds through a framework program (a statement, or a query before its cursor exists). */
    private open class Program(private val program: SQLiteProgram) : SupportSQLiteProgram {
        override fun bindNull(index: Int) = program.bindNull(index)

        override fun bindLong(index: Int, value: Long) = program.bindLong(index, value)

        override fun bindDouble(index: Int, value: Double) = program.bindDouble(index, value)

        override fun bindString(index: Int, value: String) = program.bindString(index, value)

        override fun bindBlob(index: Int, value: ByteArray) = program.bindBlob(index, value)

        override fun clearBindings() = program.clearBindings()

        override fun close() = program.close()
    }

    private class Statement(private val statement: SQLiteStatement) : Program(statement), SupportSQLiteStatement {
        override fun execute() = statement.execute()

        override fun executeUpdateDelete(): Int = statement.executeUpdateDelete()

        override fun executeInsert(): Long = statement.executeInsert()

        override fun simpleQueryForLong(): Long = statement.simpleQueryForLong()

        override fun simpleQueryForString(): String? = statement.simpleQueryForString()
    }

    companion object {
        private const val SQLITE_OPEN_READONLY = 1
        private const val SQLITE_OPEN_READWRITE = 2
        private const val SQLITE_OPEN_CREATE = 4

        /**
         * Opens [path] with SQLite's own open [flags] (READONLY 1, READWRITE 2, CREATE 4). A
         * corrupt file is reported to [errorHandler] instead of being deleted, as the framework's
         * default handler would.
         */
        fun openDatabase(
            path: String,
            factory: FrameworkDatabase.CursorFactory?,
            flags: Int,
            errorHandler: DatabaseErrorHandler,
        ): SQLiteDatabase {
            var frameworkFlags = if (flags and SQLITE_OPEN_READWRITE != 0) {
                FrameworkDatabase.OPEN_READWRITE
            } else {
                FrameworkDatabase.OPEN_READONLY
            }
            if (flags and SQLITE_OPEN_CREATE != 0) frameworkFlags = frameworkFlags or FrameworkDatabase.CREATE_IF_NECESSARY
            var opened: SQLiteDatabase? = null
            // A corruption report that arrives while the framework is still opening the file,
            // before opened is set, reaches no handler in this stub, whereas the library hands its
            // handler the database in that case too. Later reports pass this wrapper, not the
            // framework object.
            val db = FrameworkDatabase.openDatabase(path, factory, frameworkFlags) { opened?.let(errorHandler::onCorruption) }
            return SQLiteDatabase(db).also { opened = it }
        }

        fun openOrCreateDatabase(path: String, factory: FrameworkDatabase.CursorFactory?, errorHandler: DatabaseErrorHandler): SQLiteDatabase =
            openDatabase(path, factory, SQLITE_OPEN_READWRITE or SQLITE_OPEN_CREATE, errorHandler)
    }
}
