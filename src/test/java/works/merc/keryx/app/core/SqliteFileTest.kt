/*
 * Checks looksLikeSqliteFile against a real database file, a small file of other bytes and a path
 * that does not exist.
 */
package works.merc.keryx.app.core

import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SqliteFileTest {
    @Test
    fun recognisesADatabaseFileAndRejectsOtherBytes() {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val db = File(dir, "probe.db")
        // The table makes SQLite write the file itself. use closes the database before the check
        // runs.
        SQLiteDatabase.openOrCreateDatabase(db, null).use { it.execSQL("CREATE TABLE t (x INTEGER)") }
        val other = File(dir, "probe.gz").apply { writeBytes(byteArrayOf(0x1f, 0x8b.toByte(), 8, 0)) }

        assertTrue(looksLikeSqliteFile(db.path))
        assertFalse(looksLikeSqliteFile(other.path))
        // A missing file must give false rather than throw.
        assertFalse(looksLikeSqliteFile(File(dir, "absent.db").path))
    }
}
