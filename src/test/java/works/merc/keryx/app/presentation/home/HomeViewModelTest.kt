/*
 * Drives HomeViewModel over the FeedsFixture database, with real repositories, sync and refresh
 * runner, and checks what its StateFlows show after each user action. Three feeds are subscribed
 * as the class is built. Alpha has apple and avocado in folder A, Beta has banana in folder B, and
 * Gamma has cherry, is tagged T and is in no folder. Tests call view-model methods, then wait up
 * to 5 s for a flow value that matches. The work behind those values runs in the background scope
 * that tearDown cancels.
 */
package works.merc.keryx.app.presentation.home

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.NetworkCondition
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.LocalSettingsStore
import works.merc.keryx.app.domain.AddFeedPreview
import works.merc.keryx.app.domain.AppForeground
import works.merc.keryx.app.domain.AutoSyncScope
import works.merc.keryx.app.domain.CloudSession
import works.merc.keryx.app.domain.FeedsFixture
import works.merc.keryx.app.domain.IdRemaps
import works.merc.keryx.app.domain.LocalWriteFailureReporter
import works.merc.keryx.app.domain.NewArticleNotifier
import works.merc.keryx.app.domain.NotificationMessages
import works.merc.keryx.app.domain.OsNotificationSink
import works.merc.keryx.app.domain.RefreshCycleRunner
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.presentation.ManualSync

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val f = FeedsFixture()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Property order matters: the folders and the tag must exist before the feeds that use them,
     * and vm is built last so it sees all three feeds.
     */
    private val folderA = f.folders.createFolder("A")
    private val folderB = f.folders.createFolder("B")
    private val tag = f.tags.createTag("T", null)
    private val feedA = add("/a", f.rss("Alpha", "apple", "avocado"), folderA)
    private val feedB = add("/b", f.rss("Beta", "banana"), folderB)
    private val feedC = add("/c", f.rss("Gamma", "cherry"), null).also { f.tags.setFeedTag(it, tag, true) }
    /**
     * A var, so readAndStarredSurviveAReload can build a second view model over the same database.
     */
    private var vm = homeViewModel()

    /**
     * Serves the RSS at path, subscribes to it in the given folder, or in none for null, and
     * returns the feed id.
     */
    private fun add(path: String, rss: String, folderId: String?): String = runBlocking {
        f.serve(path, rss)
        (f.feeds.addFeed(f.url(path), folderId) as Result.Ok).value.id
    }

    /** The view model over the fixture's database, with its real repositories and refresh runner. */
    private fun homeViewModel(): HomeViewModel {
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val writeFailures = LocalWriteFailureReporter(f.notifications, SystemClock)
        // Built with a null cloud provider, an auto-sync scope of NONE and a false flag flow.
        val sync = SyncRepository(
            f.driver, f.db, FtsManager(f.driver), { null }, SystemClock, scope, f.activity, f.notifications,
            File(dir, "ks-sync").path, { flowOf(AutoSyncScope.NONE) }, f.writes, { flowOf(false) }, {},
        )
        // OS notifications are dropped, and the new-articles message is just the count.
        val runner = RefreshCycleRunner(
            f.activity, f.feeds, sync, CloudSession(emptyMap(), f.notifications, SystemClock),
            NewArticleNotifier(object : OsNotificationSink { override suspend fun post(message: String, count: Int) = Unit }),
            SettingsRepository(LocalSettingsStore(dir.path), scope, writeFailures),
            object : NotificationMessages { override suspend fun newArticles(count: Int) = "$count" }, f.notifications,
            SystemClock, AppForeground(), { flowOf(NetworkCondition.UNRESTRICTED) },
        )
        // A ManualSync stub: canSyncNow stays false, no type is connected and syncNow does
        // nothing.
        val manualSync = object : ManualSync {
            override val canSyncNow = MutableStateFlow(false)
            override val lastSyncAuthFailed = MutableStateFlow(false)
            override val connectedType = MutableStateFlow<CloudStorageType?>(null)
            override val manualSyncEdges = emptyFlow<Nothing>()
            override fun syncNow() = Unit
        }
        return HomeViewModel(
            f.articles, f.feeds, f.tags, f.folders, sync, scope, f.activity, SystemClock, runner, manualSync,
            f.writes, writeFailures, IdRemaps(f.db),
        )
    }

    /**
     * Returns the first flow value that passes test and fails after 5 s; a StateFlow hands over
     * its current value first, so a state that is already reached counts at once.
     */
    private fun <T> await(flow: StateFlow<T>, test: (T) -> Boolean): T = runBlocking { withTimeout(5_000) { flow.first(test) } }

    /**
     * Titles are compared sorted, so the order of rows in the list does not matter.
     */
    private fun awaitTitles(vararg titles: String) = await(vm.articles) { rows -> rows.map { it.title }.sorted() == titles.toList() }

    /**
     * Looks the row up in the current list, so the title must already be shown.
     */
    private fun row(title: String) = vm.articles.value.first { it.title == title }

    @After
    fun tearDown() {
        scope.cancel()
        f.close()
    }

    @Test
    fun selectingAFolderATagAndAFeedListsJustTheirArticles() {
        awaitTitles("apple", "avocado", "banana", "cherry")
        vm.selectFilter(ArticleFilter.Folder(folderA))
        awaitTitles("apple", "avocado")
        vm.selectFilter(ArticleFilter.Tag(tag))
        awaitTitles("cherry")
        vm.selectFilter(ArticleFilter.Feed(feedB))
        awaitTitles("banana")
    }

    @Test
    fun unreadOnlyKeepsAReadRowUntilHideRead() {
        awaitTitles("apple", "avocado", "banana", "cherry")
        // banana is read before switching to Unread, so the unread list leaves it out at once.
        vm.setRead(row("banana"), true)
        vm.setListMode(ArticleListMode.Unread)
        awaitTitles("apple", "avocado", "cherry")
        vm.setRead(row("apple"), true)
        // apple, read while Unread is showing, stays in the list with is_read 1 until hideRead
        // drops it.
        await(vm.articles) { rows -> rows.any { it.title == "apple" && it.is_read == 1L } }
        vm.hideRead()
        awaitTitles("avocado", "cherry")
    }

    @Test
    fun readAndStarredSurviveAReload() {
        awaitTitles("apple", "avocado", "banana", "cherry")
        vm.setRead(row("apple"), true)
        vm.setStarred(row("cherry"), true)
        // Waits for pending local writes to finish, so the new view model reads the stored flags.
        runBlocking { withTimeout(5_000) { f.writes.awaitIdle() } }
        vm = homeViewModel()
        // Starred exists as a filter and as a list mode, and both show only cherry.
        vm.selectFilter(ArticleFilter.Starred)
        awaitTitles("cherry")
        vm.selectFilter(ArticleFilter.All)
        vm.setListMode(ArticleListMode.Starred)
        awaitTitles("cherry")
        vm.setListMode(ArticleListMode.Unread)
        // After the reload, Unread leaves out apple, which was read before it.
        awaitTitles("avocado", "banana", "cherry")
    }

    @Test
    fun searchShowsMatchingArticlesAndClears() {
        awaitTitles("apple", "avocado", "banana", "cherry")
        vm.setSearchBarVisible(true)
        vm.setSearchQuery("banana")
        // Search results come through pagerArticles rather than articles.
        await(vm.pagerArticles) { rows -> rows.map { it.title } == listOf("banana") }
        vm.setSearchQuery("")
        // Clearing the query brings back all four articles.
        await(vm.pagerArticles) { it.size == 4 }
    }

    @Test
    fun markAllReadInAFolderLeavesOtherFoldersUnread() {
        vm.selectFilter(ArticleFilter.Folder(folderA))
        awaitTitles("apple", "avocado")
        vm.markAllRead()
        // Waits until feedA has no unread entry; the map then holds only B and C at one each, so
        // feeds with nothing unread are absent.
        val unread = await(vm.unreadCountsByFeed) { feedA !in it }
        assertEquals(mapOf(feedB to 1L, feedC to 1L), unread)
    }

    @Test
    fun aNewArticleAboveTheVisibleRowsCountsOnThePillUntilSeen() {
        val rows = awaitTitles("apple", "avocado", "banana", "cherry")
        // With only the last row visible, the blueberry that the refresh adds to Beta counts as
        // one new article on the pill.
        vm.setVisibleRange(VisibleRange(rows.last().id, rows.last().id))
        f.serve("/b", f.rss("Beta", "banana", "blueberry"))
        vm.refreshAll()
        await(vm.newArticleCount) { it == 1 }
        vm.markAllNewArticlesSeen()
        await(vm.newArticleCount) { it == 0 }
    }

    @Test
    fun addingAFeedWithTwoCandidatesSubscribesTheChosenOne() = runBlocking {
        f.serve("/x", f.rss("Ex", "xylophone"))
        // An HTML page linking two RSS feeds, /a (already subscribed as Alpha) and /x, so the
        // preview offers more than one candidate.
        f.serve("/page", """<html><head><link rel="alternate" type="application/rss+xml" href="/a">
            <link rel="alternate" type="application/rss+xml" href="/x"></head></html>""", "text/html")
        val controller = vm.addFeedController()
        controller.setUrl(f.url("/page"))
        withTimeout(5_000) { controller.preview.first { it is AddFeedPreview.Multiple } }
        // Picks /x; afterwards the four feeds are the first three plus Ex.
        controller.toggleCandidate(f.url("/x"), true)
        assertTrue(controller.submit())
        val titles = await(vm.feeds) { it.size == 4 }.map { it.title }
        assertEquals(listOf("Alpha", "Beta", "Ex", "Gamma"), titles.sorted())
    }
}
