/*
 * Exercises RefreshCycleRunner against feeds served by the FeedsFixture's mock server. The runner
 * is wired to a real SyncRepository whose cloud provider returns null and to a SettingsRepository
 * stored in an app directory. Each test subscribes feeds through subscribe, changes the served RSS
 * with f.serve, then calls runIfIdle or refreshFeed. It then reads the results back from the
 * fixture's database, its activity and notification centres, or Robolectric's notification shadow.
 * Background work shares one Dispatchers.Default scope, which tearDown cancels before closing the
 * fixture. The WorkManager test registers the settings and the runner in a fresh Koin graph before
 * the scheduled work runs.
 */
package works.merc.keryx.app.domain

import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import works.merc.keryx.app.background.scheduleFeedRefresh
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.NetworkCondition
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.LocalSettingsStore
import works.merc.keryx.app.platform.AndroidNotificationSink
import works.merc.keryx.app.ui.i18n.ComposeNotificationMessages

@RunWith(RobolectricTestRunner::class)
class RefreshCycleRunnerTest {
    /**
     * Shared fixture: its mock server, database, feeds repository, activity and notification
     * centres back every collaborator below, so assertions can read what the runner wrote.
     */
    private val f = FeedsFixture()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failing child from cancelling the other coroutines that settings and
     * sync start in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Settings persist under the app's refresh-cycle directory, and failed writes are reported
     * into the fixture's notification centre.
     */
    private val settings = SettingsRepository(LocalSettingsStore(app.getDir("refresh-cycle", 0).path), scope, LocalWriteFailureReporter(f.notifications, SystemClock))
    /**
     * Built with a cloud provider that returns null, an auto-sync scope of FULL and a no-op final
     * callback; the tests assert only on feeds, articles and notifications.
     */
    private val sync = SyncRepository(
        f.driver, f.db, FtsManager(f.driver), { null }, SystemClock, scope, f.activity, f.notifications, app.cacheDir.path,
        { flowOf(AutoSyncScope.FULL) }, f.writes, { flowOf(true) }, {},
    )
    /**
     * New-article notifications go to the real Android notification service, which Robolectric
     * records, and the network is always reported as UNRESTRICTED.
     */
    private val runner = RefreshCycleRunner(
        f.activity, f.feeds, sync, CloudSession(emptyMap(), f.notifications, SystemClock), NewArticleNotifier(AndroidNotificationSink(app)),
        settings, ComposeNotificationMessages(), f.notifications, SystemClock, AppForeground(), { flowOf(NetworkCondition.UNRESTRICTED) },
    )


    @After
    fun tearDown() {
        // Cancel first, so no background write or sync outlives the fixture's database.
        scope.cancel()
        f.close()
    }

    /**
     * Serves an RSS feed at /name with the given item ids, subscribes to it and returns the new
     * feed id; the cast fails the test if addFeed returns an error.
     */
    private fun subscribe(name: String, vararg items: String): String = runBlocking {
        f.serve("/$name", f.rss(name, *items))
        (f.feeds.addFeed(f.url("/$name")) as Result.Ok).value.id
    }

    @Test
    fun refreshingAllFeedsStoresNewArticlesAndPostsOneNotificationCountingThem() = runBlocking {
        val a = subscribe("a", "a1")
        val b = subscribe("b", "b1")
        // Notifications are switched on, and flush waits for the background settings write before
        // the cycle starts.
        settings.mutateLocalSettings { it.copy(notificationEnabled = true) }
        settings.flush()
        // Compared with what was subscribed, a gains a2 and a3 and b gains b2: three new articles
        // in all.
        f.serve("/a", f.rss("a", "a1", "a2", "a3"))
        f.serve("/b", f.rss("b", "b1", "b2"))

        val outcome = runner.runIfIdle(ArticleFilter.All, SyncTrigger.MANUAL) {}

        assertEquals(RefreshCycleRunner.CycleOutcome.Ran(Result.Ok(Unit)), outcome)
        assertEquals(listOf("a1", "a2", "a3"), f.articleIds(a))
        assertEquals(listOf("b1", "b2"), f.articleIds(b))
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // A single notification whose number is 3 counts the new articles from both feeds
        // together.
        assertEquals(3, posted.single().number)
    }

    @Test
    fun aFailingFeedShowsItsProblemAndAnInAppNotification() = runBlocking {
        val a = subscribe("a", "a1")
        // Shutting the server down makes the next fetch of feed a fail.
        f.server.shutdown()
        runner.runIfIdle(ArticleFilter.All, SyncTrigger.MANUAL) {}
        // The failure is recorded per feed as ERROR and also posted once as RefreshFailed in the
        // in-app notification list.
        assertEquals(mapOf(a to FeedFetchProblem.ERROR), f.feeds.feedProblems.first())
        assertEquals(NotificationText.RefreshFailed, f.notifications.items.value.single().text)
    }

    @Test
    fun refreshingOneFeedTouchesOnlyThatFeed() = runBlocking {
        val a = subscribe("a", "a1")
        val b = subscribe("b", "b1")
        f.serve("/a", f.rss("a", "a1", "a2"))
        f.serve("/b", f.rss("b", "b1", "b2"))
        // Only a's new item a2 counts, so the outcome is 1, and b still holds just b1 even though
        // its server now offers b2.
        assertEquals(RefreshOutcome(1, unreachable = false), runner.refreshFeed(a))
        assertEquals(listOf("a1", "a2"), f.articleIds(a))
        assertEquals(listOf("b1"), f.articleIds(b))
    }

    @Test
    fun aSecondRefreshWhileOneRunsJoinsIt() = runBlocking {
        subscribe("a", "a1")
        // A one-second header delay keeps the first cycle in flight long enough for the second
        // call to overlap it.
        f.routes["/a"] = MockResponse().setBody(f.rss("a", "a1", "a2")).setHeadersDelay(1, java.util.concurrent.TimeUnit.SECONDS)
        val requestsBefore = f.server.requestCount
        val first = scope.async { runner.runIfIdle(ArticleFilter.All, SyncTrigger.MANUAL) {} }
        // Waits until the activity flow reports a refresh in progress, so the second call is sure
        // to arrive while the first is running.
        f.activity.activity.first { it.feedRefreshing }

        val second = runner.runIfIdle(ArticleFilter.All, SyncTrigger.MANUAL) {}

        assertTrue(second is RefreshCycleRunner.CycleOutcome.Joined)
        // The joined caller awaits the running cycle and gets its outcome: one new article.
        assertEquals(RefreshOutcome(1, unreachable = false), (second as RefreshCycleRunner.CycleOutcome.Joined).cycle.await())
        assertTrue(first.await() is RefreshCycleRunner.CycleOutcome.Ran)
        // Only one request reached the server, so the second call started no fetch of its own.
        assertEquals(1, f.server.requestCount - requestsBefore)
    }

    @Test
    fun theScheduledBackgroundRefreshRunsUnderWorkManager() {
        val a = subscribe("a", "a1")
        f.serve("/a", f.rss("a", "a1", "a2"))
        settings.mutateLocalSettings { it.copy(lastUpdateCheckAt = SystemClock.nowMillis()) }
        // flush waits for the stored lastUpdateCheckAt before the worker is scheduled.
        runBlocking { settings.flush() }
        // Replaces any leftover Koin graph with one holding only the settings, the runner and an
        // FtsManager over the fixture's driver.
        stopKoin()
        startKoin { modules(module { single { settings }; single { runner }; single { FtsManager(f.driver) } }) }
        // SynchronousExecutor runs WorkManager's own bookkeeping on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        scheduleFeedRefresh(app)
        // single() fails the test unless scheduleFeedRefresh left exactly one work under the
        // unique name feed_refresh.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed_refresh").get().single()
        // Marks the constraints and the period delay as met, which lets the periodic work run now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        // Polls every 20 ms for up to 5 s until a2 appears, rather than assuming the work is done
        // when the driver calls return.
        val end = System.currentTimeMillis() + 5000
        while (f.articleIds(a).size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        // Koin is stopped before the assertion, so a failing assertion does not leave the graph
        // behind for later tests.
        stopKoin()
        assertEquals(listOf("a1", "a2"), f.articleIds(a))
    }
}
