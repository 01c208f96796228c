package works.merc.keryx.app.platform

import io.requery.android.database.DatabaseErrorHandler
import io.requery.android.database.sqlite.SQLiteDatabase

/**
 * Ignores corruption reports, so a corrupt sync file is left in place for the merge classifier to
 * examine instead of being deleted by a default handler.
 */
object NoOpDatabaseErrorHandler : DatabaseErrorHandler {
    override fun onCorruption(dbObj: SQLiteDatabase) = Unit
}
