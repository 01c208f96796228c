/*
 * Exercises DatabaseSnapshot.exportForUpload and DatabaseMerger.merge on the app database made by
 * DatabaseDriverFactory. The snapshot is opened read-only to check which of folders,
 * android_metadata and the FtsManager tables it kept. A version-1 SQLite file built from V1_SCHEMA
 * is then merged in. A second merge, with a failing statement, must leave the local rows as they
 * were.
 */
package works.merc.keryx.app.platform

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import works.merc.keryx.app.data.local.DatabaseDriverFactory
import works.merc.keryx.app.data.local.DatabaseDriverFactoryTest.Companion.V1_SCHEMA
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.db.KeryxDatabase

@RunWith(RobolectricTestRunner::class)
class DatabaseMergerTest {
    @Test
    fun snapshotsTheLocalDatabaseAndMergesAnOlderFileIntoIt() {
        val app = RuntimeEnvironment.getApplication()
        val factory = DatabaseDriverFactory(app)
        factory.create().use { driver ->
            FtsManager(driver)
            // One local folder, named Local, with id a.
            KeryxDatabase(driver).foldersQueries.upsert("a", "Local", 0, null, 1, 1)
        }
        val snapshot = File(app.cacheDir, "snapshot.db").path
        DatabaseSnapshot.exportForUpload(factory.path, snapshot)
        // Only folders comes back: the snapshot holds neither android_metadata nor any table whose
        // name starts with FtsManager.TABLE.
        TransportConnections.open(snapshot, TransportOpenMode.READ_ONLY).use { conn ->
            assertEquals(listOf(listOf("folders")), conn.queryRows(
                "SELECT name FROM sqlite_master WHERE name IN ('folders', 'android_metadata') OR name LIKE '${FtsManager.TABLE}%'"))
        }

        // A version-1 file is migrated in place before its rows are merged.
        val cloud = File(app.cacheDir, "cloud.db").path
        SQLiteDatabase.openOrCreateDatabase(cloud, null).use { v1 ->
            V1_SCHEMA.forEach(v1::execSQL)
            // A remote row, f1, in the version-1 layout; its id does not clash with the local
            // folder a.
            v1.execSQL("INSERT INTO folders VALUES ('f1', 'Remote', 0, NULL, 5, 5)")
            v1.version = 1
        }
        // The statement copies only folders whose id is missing locally, so Remote is added beside
        // Local.
        DatabaseMerger.merge(factory.path, cloud, 3, listOf(
            "INSERT INTO main.folders SELECT * FROM cloud.folders WHERE id NOT IN (SELECT id FROM main.folders)"))
        // A failing statement rolls back the whole merge.
        assertThrows(SQLiteException::class.java) {
            // The DELETE runs first, but the insert into main.nowhere throws, and the check below
            // finds Local still there.
            DatabaseMerger.merge(factory.path, cloud, 3, listOf("DELETE FROM main.folders", "INSERT INTO main.nowhere VALUES (1)"))
        }
        factory.create().use { driver ->
            assertEquals(listOf("Local", "Remote"), KeryxDatabase(driver).foldersQueries.watchAll().executeAsList().map { it.name })
        }
    }
}
