package works.merc.keryx.app.data.local

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.domain.KERYX_SCHEMA_CALLBACKS
import works.merc.keryx.app.platform.AndroidAppContext

/**
 * Opens the app's database file [NAME] with SQLDelight's Android driver: a new file gets the
 * current schema, an older one is migrated with the re-key step between versions 2 and 3.
 */
class DatabaseDriverFactory(private val context: Context = AndroidAppContext.application) {
    /** The database file's absolute path, for code that opens the file itself (the sync engine). */
    val path: String
        get() = context.getDatabasePath(NAME).absolutePath

    fun create(): SqlDriver = AndroidSqliteDriver(
        schema = KeryxDatabase.Schema,
        context = context,
        name = NAME,
        callback = AndroidSqliteDriver.Callback(KeryxDatabase.Schema, *KERYX_SCHEMA_CALLBACKS),
    )

    companion object {
        const val NAME = "keryx.db"
    }
}
