/*
 * Checks that DatabaseDriverFactory builds the current schema on a new file and migrates a file
 * made with the version-one tables. The factory gets a ContextWrapper whose database paths point
 * into a private folder, so the app's own database is never opened. The first test writes and
 * reads through the generated queries. The second builds version one with plain SQLite, seeds a
 * folder, a feed and an article, and then lets the factory open it. Both tests close the driver
 * and then read the file's SQLite version read-only, expecting 3.
 */
package works.merc.keryx.app.data.local

import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.domain.IdGenerator

@RunWith(RobolectricTestRunner::class)
class DatabaseDriverFactoryTest {
    // The app's start opens its own keryx.db in the background: this test's file lies elsewhere.
    private val factory = DatabaseDriverFactory(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        // Every database name the factory asks for resolves under filesDir/driver-test.
        override fun getDatabasePath(name: String) = File(filesDir, "driver-test/$name")
    })

    @Test
    fun createsTheCurrentSchema() {
        // use closes the driver before version() reopens the same file.
        factory.create().use { driver ->
            val db = KeryxDatabase(driver)
            db.foldersQueries.upsert("a", "News", 0, null, 1, 1)
            assertEquals(listOf("News"), db.foldersQueries.watchAll().executeAsList().map { it.name })
            // A new database starts with sync bookkeeping disabled, with enabled stored as 0.
            assertEquals(0L, db.sync_bookkeepingQueries.captureState().executeAsOne().enabled)
        }
        assertEquals(3, version())
    }

    @Test
    fun migratesAVersionOneDatabase() {
        // SQLite does not create missing folders, so the parent must exist before the file is
        // opened.
        File(factory.path).parentFile!!.mkdirs()
        // Built without the factory, so its next create() has to run the migration from version
        // one.
        SQLiteDatabase.openOrCreateDatabase(factory.path, null).use { v1 ->
            V1_SCHEMA.forEach(v1::execSQL)
            v1.execSQL("INSERT INTO folders VALUES ('f1', 'News', 0, NULL, 5, 5)")
            v1.execSQL("INSERT INTO feeds (id, url, title, folder_id, etag, error_count, updated_at, created_at) " +
                "VALUES ('feed', 'https://example.org/rss', 'Example', 'f1', 'e1', 2, 5, 5)")
            v1.execSQL("INSERT INTO articles (id, feed_id, guid, url, title, content, cached_at, search_text, updated_at, created_at) " +
                "VALUES ('a', 'feed', 'g', 'u', 'T', '<p>x</p>', 5, '<p>x</p>', 5, 5)")
            // Sets the file's user_version to 1, which marks the schema the factory must migrate
            // from.
            v1.version = 1
        }
        factory.create().use { driver ->
            val db = KeryxDatabase(driver)
            // The migration gives folder f1 an id from IdGenerator.folderId over its name, and the
            // feed's folder_id follows it.
            val folderId = IdGenerator.folderId("News")
            assertEquals(folderId, db.feedsQueries.getById("feed").executeAsOne().folder_id)
            // The old-to-new id pair is recorded for publishing, here exactly f1 to the new id.
            assertEquals(mapOf("f1" to folderId), db.sync_bookkeepingQueries.idRemapPublished().executeAsList()
                .associate { it.old_id to it.new_id })
            // The etag that lived on the feeds row in version one now comes from feed_fetch_state.
            assertEquals("e1", db.feed_fetch_stateQueries.getByFeedId("feed").executeAsOne().etag)
            // body_updated_at is filled from the article's updated_at, which was 5.
            assertEquals(5L, db.articlesQueries.getById("a").executeAsOne().body_updated_at)
        }
        assertEquals(3, version())
    }

    /**
     * Opened read-only after the driver is closed, so nothing writes while the version is read.
     */
    private fun version() = SQLiteDatabase.openDatabase(factory.path, null, SQLiteDatabase.OPEN_READONLY).use { it.version }

    internal companion object {
        /**
         * Version-one tables. The inserts above rely on these columns, such as the six positional
         * values for folders.
         */
        val V1_SCHEMA = listOf(
            "CREATE TABLE feeds (id TEXT NOT NULL PRIMARY KEY, url TEXT NOT NULL UNIQUE, site_url TEXT, title TEXT NOT NULL, " +
                "description TEXT, favicon_url TEXT, custom_title TEXT, folder_id TEXT REFERENCES folders(id), etag TEXT, " +
                "last_modified TEXT, error_count INTEGER NOT NULL DEFAULT 0, last_error TEXT, deleted_at INTEGER, " +
                "updated_at INTEGER NOT NULL, created_at INTEGER NOT NULL, sort_order INTEGER NOT NULL DEFAULT 0, " +
                "folder_updated_at INTEGER, sort_order_updated_at INTEGER, custom_title_updated_at INTEGER, deleted_updated_at INTEGER)",
            "CREATE TABLE folders (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, sort_order INTEGER NOT NULL DEFAULT 0, " +
                "deleted_at INTEGER, updated_at INTEGER NOT NULL, created_at INTEGER NOT NULL)",
            "CREATE TABLE tags (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, color TEXT, sort_order INTEGER NOT NULL DEFAULT 0, " +
                "deleted_at INTEGER, updated_at INTEGER NOT NULL, created_at INTEGER NOT NULL)",
            "CREATE TABLE feed_tags (feed_id TEXT NOT NULL, tag_id TEXT NOT NULL, deleted_at INTEGER, updated_at INTEGER NOT NULL, " +
                "PRIMARY KEY (feed_id, tag_id))",
            "CREATE TABLE articles (id TEXT NOT NULL PRIMARY KEY, feed_id TEXT NOT NULL, guid TEXT NOT NULL, url TEXT NOT NULL, " +
                "title TEXT NOT NULL, summary TEXT, content TEXT, author TEXT, published_at INTEGER, thumbnail_url TEXT, " +
                "is_read INTEGER NOT NULL DEFAULT 0, read_at INTEGER, is_starred INTEGER NOT NULL DEFAULT 0, starred_at INTEGER, " +
                "cached_at INTEGER NOT NULL, search_text TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL, " +
                "created_at INTEGER NOT NULL, UNIQUE (feed_id, guid))",
            "CREATE TABLE global_settings (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL, updated_at INTEGER NOT NULL)",
            "CREATE TABLE sync_state (key TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)",
        )
    }
}
