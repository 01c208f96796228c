/*
 * Runs SyncRepository between simulated devices, each with its own SQLite file and sync directory,
 * all syncing through one in-memory MemoryCloud. Tests make changes with raw SQL, sync the devices
 * in a set order, and compare the rows each Device.state() prints, so convergence is checked row
 * by row. Further tests cover an unusable cloud pointer, a cloud reset, a conflicting upload, and
 * automatic sync that waits for the network. That wait is tested both inside the repository's
 * scope and handed to WorkManager through Koin.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.withTimeout
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import works.merc.keryx.app.background.startDeferredSyncHandoff
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.LocalSettingsStore
import works.merc.keryx.app.data.local.db.KeryxDatabase

@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    /**
     * The one shared cloud: every Device syncs through it, which is the only way data moves
     * between devices.
     */
    private val cloud = MemoryCloud()
    /**
     * Database files and sync directories for all devices sit side by side in the cache directory,
     * told apart by device name.
     */
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    /** One device: its own database and sync directory, syncing through [cloud]. */
    private inner class Device(
        name: String,
        scope: CoroutineScope = TestScope(),
        network: () -> AutoSyncScope = { AutoSyncScope.FULL },
    ) {
        // Collects this device's notifications, so tests can check which action a failed sync
        // offers.
        val notifications = NotificationCenter()
        val driver = AndroidSqliteDriver(KeryxDatabase.Schema, RuntimeEnvironment.getApplication(), File(dir, "$name.db").path)
        // Each collection of the auto-sync flow calls network() again, so a test can change the
        // returned scope between syncs.
        val repo = SyncRepository(
            driver, KeryxDatabase(driver), FtsManager(driver), { cloud }, SystemClock, scope, ActivityCenter(),
            notifications, File(dir, "$name-sync").path, { flow { emit(network()) } }, PendingLocalWrites(),
            { flowOf(true) }, {},
        )

        // Runs raw SQL with no bind arguments; callers inline the literal values.
        fun exec(sql: String) = driver.execute(null, sql, 0)

        // Fails the test unless the sync returns Result.Ok(Unit).
        fun sync(trigger: SyncTrigger = SyncTrigger.MANUAL) =
            assertEquals(Result.Ok(Unit), runBlocking { repo.sync(trigger) })

        /** Folders, feeds, tags, tag links and article flags, one line per row. */
        fun state(): List<String> = listOf(
            "SELECT printf('folder %s %s %s', id, name, deleted_at) FROM folders",
            "SELECT printf('feed %s %s %s %s', id, url, folder_id, deleted_at) FROM feeds",
            "SELECT printf('tag %s %s %s', id, name, color) FROM tags",
            "SELECT printf('link %s %s %s', feed_id, tag_id, deleted_at) FROM feed_tags",
            "SELECT printf('article %s read=%s starred=%s %s', id, is_read, is_starred, content) FROM articles",
        ).flatMap { sql ->
            driver.executeQuery(null, sql, { cursor ->
                QueryResult.Value(buildList { while (cursor.next().value) add(cursor.getString(0)!!) })
            }, 0).value.sorted()
        }

        fun addFeed(id: String) = exec(
            "INSERT INTO feeds (id, url, title, updated_at, created_at) VALUES ('$id', 'https://example.org/$id', '$id', 1000, 1000)",
        )
    }

    @Test
    fun twoDevicesShareTheirDataAndConvergeOnChangesMadeOnBoth() {
        val a = Device("a")
        val b = Device("b")
        a.exec("INSERT INTO folders (id, name, updated_at, created_at) VALUES ('d1', 'News', 1000, 1000)")
        a.addFeed("f1")
        // Puts f1 into folder d1 through ks_feed_folder_raw, with its own folder_updated_at of
        // 1000.
        a.exec("UPDATE ks_feed_folder_raw SET folder_id = 'd1', folder_updated_at = 1000 WHERE feed_id = 'f1'")
        a.exec("INSERT INTO tags (id, name, color, updated_at, created_at) VALUES ('t1', 'Tech', 'red', 1000, 1000)")
        a.exec("INSERT INTO feed_tags (feed_id, tag_id, updated_at) VALUES ('f1', 't1', 1000)")
        a.exec(
            "INSERT INTO articles (id, feed_id, guid, url, title, content, is_read, read_at, is_starred, starred_at, " +
                "cached_at, updated_at, created_at) VALUES ('a1', 'f1', 'g1', 'https://example.org/1', 'One', 'Body', " +
                "1, 1000, 1, 1000, 1000, 1000, 1000)",
        )
        // A publishes first; B's sync then receives everything A sent.
        a.sync()
        b.sync()
        // printf turns a NULL deleted_at into an empty string, hence the trailing spaces.
        assertEquals(
            listOf(
                "folder d1 News ", "feed f1 https://example.org/f1 d1 ", "tag t1 Tech red", "link f1 t1 ",
                "article a1 read=1 starred=1 Body",
            ),
            b.state(),
        )
        assertNotNull(b.repo.lastSyncedAt())

        // Both rename the folder and change the article; the later write wins on both devices.
        a.exec("UPDATE folders SET name = 'Alpha', name_updated_at = 2000 WHERE id = 'd1'")
        a.exec("UPDATE articles SET is_read = 0, read_at = 3000 WHERE id = 'a1'")
        b.exec("UPDATE folders SET name = 'Beta', name_updated_at = 3000 WHERE id = 'd1'")
        // Traced: folder name Beta (3000) beats Alpha (2000); A's unread at 3000 beats B's read at
        // 2000; B's unstar and blue colour have no rival and stand.
        b.exec("UPDATE articles SET is_read = 1, read_at = 2000, is_starred = 0, starred_at = 2000 WHERE id = 'a1'")
        b.exec("UPDATE tags SET color = 'blue', color_updated_at = 2000 WHERE id = 't1'")
        // Syncing A, B, then A again lets each device receive the other's changes before the
        // comparison.
        a.sync()
        b.sync()
        a.sync()
        assertEquals(a.state(), b.state())
        assertTrue(a.state().containsAll(listOf("folder d1 Beta ", "tag t1 Tech blue", "article a1 read=0 starred=0 Body")))
    }

    @Test
    fun anUnusableCloudPointerAsksForAResetAfterWhichBothDevicesSync() {
        val a = Device("a")
        val b = Device("b")
        a.addFeed("f1")
        a.sync()
        // A pointer file with only a format field replaces the real one in the cloud, and B's next
        // sync cannot use it.
        val garbage = File(dir, "pointer.json").apply { writeText("""{"format": 2}""") }
        runBlocking { cloud.upload("/keryx-sync.json", garbage.path, null) }

        // B's sync fails and leaves exactly one notification, whose action is ResetCloudData.
        assertTrue(runBlocking { b.repo.sync(SyncTrigger.MANUAL) } is Result.Err)
        assertEquals(AppNotificationAction.ResetCloudData, b.notifications.items.value.single().action)
        assertEquals(Result.Ok(Unit), runBlocking { b.repo.resetCloudData() })
        b.addFeed("f2")
        b.sync()
        a.sync()
        b.sync()
        // After the reset and the further syncs, B holds f1 from A and f2 added after the reset,
        // both with no folder and no deletion.
        assertEquals(listOf("feed f1 https://example.org/f1  ", "feed f2 https://example.org/f2  "), b.state())
        assertEquals(a.state(), b.state())
    }

    @Test
    fun aResetLeavesACloudFromWhichAThirdDeviceGetsTheSameState() {
        val a = Device("a")
        val b = Device("b")
        a.addFeed("f1")
        a.sync()
        b.addFeed("f2")
        b.sync()
        // A deletes f1 locally and does not sync again before the reset.
        a.exec("UPDATE feeds SET deleted_at = 2000, deleted_updated_at = 2000 WHERE id = 'f1'")

        assertEquals(Result.Ok(Unit), runBlocking { a.repo.resetCloudData() })
        // A new device C that syncs only from the reset cloud ends with the same rows as A.
        val c = Device("c")
        c.sync()
        assertEquals(a.state(), c.state())
        // B then syncs against the reset cloud and A syncs again, after which A and B agree.
        b.sync()
        a.sync()
        assertEquals(a.state(), b.state())
    }

    @Test
    fun aConflictingUploadIsRetriedAndLosesNothing() {
        val a = Device("a")
        val b = Device("b")
        a.addFeed("f1")
        b.addFeed("f2")
        // B publishes its data just as A is about to.
        cloud.beforeCreate = "/keryx-sync.json" to { b.repo.sync() }
        a.sync()
        b.sync()
        assertEquals(a.state(), b.state())
        assertTrue(a.state().containsAll(listOf("feed f1 https://example.org/f1  ", "feed f2 https://example.org/f2  ")))
    }

    @Test
    fun automaticSyncFollowsLocalWritesOnANetworkThatAllowsIt() {
        // The Device's network lambda reads this variable, so changing it changes what the next
        // automatic sync is allowed.
        var network = AutoSyncScope.NONE
        // A real dispatcher rather than a TestScope, so the background sync started by later
        // writes actually runs.
        val scope = CoroutineScope(Dispatchers.Default)
        val a = Device("a", scope) { network }
        a.addFeed("f1")
        // With NONE, the automatic sync still returns Ok but only marks itself deferred for the
        // network.
        a.sync(SyncTrigger.AUTOMATIC)
        assertTrue(a.repo.syncDeferredForNetwork.value)
        // Deltas only: the first full send of the device waits too.
        network = AutoSyncScope.NO_BULK_TRANSFER
        a.sync(SyncTrigger.AUTOMATIC)
        // An empty cloud.paths shows that nothing was uploaded under NO_BULK_TRANSFER either.
        assertTrue(cloud.paths.isEmpty() && a.repo.syncDeferredForNetwork.value)

        network = AutoSyncScope.FULL
        // With the network now FULL, this local write through the generated queries is followed by
        // an automatic sync that clears the deferred flag.
        KeryxDatabase(a.driver).foldersQueries.upsert("d1", "News", 0, null, 1000, 1000)
        // Waits up to 20 s for the deferred flag to drop.
        runBlocking { withTimeout(20_000) { a.repo.syncDeferredForNetwork.first { !it } } }
        scope.cancel()
        assertNotNull(a.repo.lastSyncedAt())
    }

    @Test
    fun aSyncDeferredForTheNetworkRunsUnderWorkManagerOnceTheNetworkAllowsIt() {
        val app = RuntimeEnvironment.getApplication()
        var network = AutoSyncScope.NONE
        val a = Device("a") { network }
        val scope = CoroutineScope(Dispatchers.Default)
        val settings = SettingsRepository(LocalSettingsStore(dir.path), scope, LocalWriteFailureReporter(NotificationCenter(), SystemClock))
        stopKoin()
        // Koin holds this device's repository, the settings and the scope, and the koin is then
        // passed to startDeferredSyncHandoff.
        val koin = startKoin { modules(module { single { a.repo }; single { settings }; single { scope } }) }.koin
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        startDeferredSyncHandoff(koin)
        a.addFeed("f1")
        // With the network at NONE this sync is deferred, and the test then waits for a work under
        // the unique name deferred_sync to appear.
        a.sync(SyncTrigger.AUTOMATIC)
        // Polls every 20 ms and fails after 10 s.
        fun await(condition: () -> Boolean) = runBlocking { withTimeout(10_000) { while (!condition()) delay(20) } }
        fun jobs() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("deferred_sync").get()
        await { jobs().isNotEmpty() }

        network = AutoSyncScope.FULL
        // Meeting the single work's constraints, with the network now FULL, lets the deferred sync
        // run and clear the flag.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(jobs().single().id)
        await { !a.repo.syncDeferredForNetwork.value }
        // Koin is stopped and the scope cancelled before the assertion, so neither leaks into
        // later tests.
        stopKoin()
        scope.cancel()
        assertNotNull(a.repo.lastSyncedAt())
    }
}
