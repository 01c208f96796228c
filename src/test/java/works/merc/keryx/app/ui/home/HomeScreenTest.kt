/*
 * Launches MainActivity in a wide three-pane layout, finishes setup as local-only and serves RSS
 * feeds from a MockWebServer on the loopback address. Tests drive Home with clicks, long presses,
 * swipes, drags, keys and text input. Results are read back from the Koin-provided database and
 * repositories and from semantics nodes tagged with article, feed, folder and tag ids. Helpers
 * wait for nodes to appear or vanish, retry long presses until a menu opens, and read list order
 * from on-screen position. A volatile flag lets one test make a feed answer with a redirect.
 */
package works.merc.keryx.app.ui.home

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeRight
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import works.merc.keryx.app.MainActivity
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.domain.ArticleRepository
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.domain.FolderRepository
import works.merc.keryx.app.domain.NotificationCenter
import works.merc.keryx.app.domain.TagRepository
import works.merc.keryx.app.domain.newNotification
import works.merc.keryx.app.presentation.home.HomeViewModel

/** Home as a new user meets it, from the launcher activity, in the three-pane layout, over a local feed server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1100dp-h900dp")
class HomeScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * Volatile because the server's dispatcher thread reads it while the test thread sets it.
     */
    @Volatile private var oldMoved = false
    /**
     * Mutable so that a test can prepend items that the next fetch of /alpha serves; the word the
     * search test looks for appears only in Apple pie's description.
     */
    private val alphaItems = mutableListOf("Apple pie" to "crisp zucchini", "Avocado toast" to "green")

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/alpha" -> rss("Alpha", *alphaItems.toTypedArray())
                "/beta" -> rss("Beta", "Banana bread" to "yellow loaf")
                "/old" -> if (oldMoved) MockResponse().setResponseCode(301).setHeader("Location", "/beta") else rss("Old", "Oat cake" to "dry")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        compose.onNode(hasText("Use locally only") and hasClickAction()).performClick()
        waitFor(hasContentDescription("Add feed"))
    }

    @After
    fun stop() {
        // runCatching because a test may have shut the server down already, and shutdown may fail.
        runCatching { server.shutdown() }
    }

    private fun rss(title: String, vararg items: Pair<String, String>) = MockResponse().setHeader("Content-Type", "application/rss+xml").setBody(
        """<?xml version="1.0"?><rss version="2.0"><channel><title>$title</title><link>${server.url("/")}</link>""" +
            items.withIndex().joinToString("") { (i, item) ->
                "<item><title>${item.first}</title><link>${server.url("/${item.first}")}</link><guid>${item.first}</guid>" +
                    "<description>${item.second}</description><pubDate>${20 + items.size - i} Jan 2024 10:00:00 GMT</pubDate></item>"
            } +
            "</channel></rss>",
    )

    /**
     * Resolves T from the global Koin context.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    private val db get() = koin<KeryxDatabase>()

    /**
     * The cast to Result.Ok makes a failed subscription throw and fail the test; on success it
     * returns the new feed's id.
     */
    private fun subscribe(path: String, folderId: String? = null): String = runBlocking {
        (koin<FeedRepository>().addFeed(server.url(path).toString(), folderId) as Result.Ok).value.id
    }

    private fun waitFor(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        // Returns the first of the matching nodes, since several may match.
        return compose.onAllNodes(matcher)[0]
    }

    private fun waitGone(matcher: SemanticsMatcher) = compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    private fun article(title: String) = db.articlesQueries.watchAll().executeAsList().first { it.title == title }

    /**
     * Waits for idle, then lists by title the articles whose tagged row is in the semantics tree;
     * screen position is ignored.
     */
    private fun shownArticles(): List<String> {
        compose.waitForIdle()
        return db.articlesQueries.watchAll().executeAsList()
            .filter { compose.onAllNodes(hasTestTag("article-${it.id}")).fetchSemanticsNodes().isNotEmpty() }
            .map { it.title }.sorted()
    }

    /** Long-presses the row (again while rows still move under the finger) and picks [entries] from its menu. */
    private fun menu(rowTag: String, vararg entries: String) {
        openMenu(rowTag, entries[0])
        // Each entry is picked from a popup, so a second entry, such as a folder name, is found
        // only after the first entry has opened its submenu.
        entries.forEach { waitFor(hasText(it) and hasClickAction() and hasAnyAncestor(isPopup())).performClick() }
    }

    /** Long-presses the row until its menu shows [entry]; pressed again only while that menu has not opened. */
    private fun openMenu(rowTag: String, entry: String) {
        val opened = hasText(entry) and hasClickAction() and hasAnyAncestor(isPopup())
        // Each poll long-presses the first matching row only while the menu is closed and the row
        // exists, so a press that missed a moving row is repeated.
        compose.waitUntil(10_000) {
            val rows = compose.onAllNodes(hasTestTag(rowTag))
            if (compose.onAllNodes(opened).fetchSemanticsNodes().isEmpty() && rows.fetchSemanticsNodes().isNotEmpty()) {
                rows.onFirst().performTouchInput { longClick() }
            }
            compose.onAllNodes(opened).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun addFeedDialogSubscribesToATypedUrlAndRefusesAnEmptyOne() {
        compose.onNodeWithContentDescription("Add feed").performClick()
        // Subscribe stays disabled while the URL field is empty.
        compose.onNodeWithText("Subscribe").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("URL of the feed")).performTextInput(server.url("/alpha").toString())
        compose.onNodeWithText("Subscribe").assertIsEnabled().performClick()
        waitFor(hasText("Alpha"))
        waitFor(hasText("Apple pie"))
        // Exactly one feed is stored.
        assertEquals(1, db.feedsQueries.watchAll().executeAsList().size)
    }

    @Test
    fun eachFeedListRowListsItsArticles() {
        val folder = koin<FolderRepository>().createFolder("Fruit")
        val tag = koin<TagRepository>().createTag("Yellow", null)
        // Alpha goes into the Fruit folder, and Beta gets the Yellow tag and then a starred
        // article.
        subscribe("/alpha", folder)
        val beta = subscribe("/beta")
        koin<TagRepository>().setFeedTag(beta, tag, true)
        koin<ArticleRepository>().markAsStarred(article("Banana bread").id)
        waitFor(hasText("Banana bread"))
        assertEquals(listOf("Apple pie", "Avocado toast", "Banana bread"), shownArticles())
        // The folder row hides Beta's article, which lies outside the folder.
        waitFor(hasTestTag(folderRowTestTag(folder))).performClick()
        waitGone(hasText("Banana bread"))
        assertEquals(listOf("Apple pie", "Avocado toast"), shownArticles())
        compose.onNode(hasTestTag(tagRowTestTag(tag))).performClick()
        waitGone(hasText("Apple pie"))
        assertEquals(listOf("Banana bread"), shownArticles())
        // Starred lists only Banana bread; the [0] is there because more than one clickable node
        // may read Starred.
        compose.onAllNodes(hasText("Starred") and hasClickAction())[0].performClick()
        assertEquals(listOf("Banana bread"), shownArticles())
        // Beta's row also shows only Banana bread.
        compose.onNode(hasTestTag(feedRowTestTag(beta))).performClick()
        assertEquals(listOf("Banana bread"), shownArticles())
        compose.onNode(hasText("All feeds") and hasClickAction()).performClick()
        waitFor(hasText("Apple pie"))
    }

    @Test
    fun anotherRowListsOnlyItsOwnArticlesWhileAnArticleIsOpen() {
        subscribe("/alpha")
        val beta = subscribe("/beta")
        waitFor(hasTestTag("article-${waitForArticle("Apple pie")}")).performClick()
        // Waits until opening Apple pie has marked it read before switching rows with it still
        // open.
        compose.waitUntil(10_000) { article("Apple pie").is_read == 1L }
        compose.onNode(hasTestTag(feedRowTestTag(beta))).performClick()
        waitGone(hasText("Avocado toast"))
        // Only Beta's article shows, even though Apple pie stays selected.
        assertEquals(listOf("Banana bread"), shownArticles())
    }

    @Test
    fun longPressingAnUnreadRowReadsItAndItsMenuOffersMarkAsUnread() {
        subscribe("/alpha")
        // Opened by an entry every article menu shows, so the read entry checked is the first opening's.
        openMenu("article-${waitForArticle("Apple pie")}", "Copy URL")
        // The long press reads the row, so its menu offers Mark as unread; picking that entry
        // leaves the article selected and unread.
        waitFor(hasText("Mark as unread") and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
        compose.waitUntil(10_000) { koin<HomeViewModel>().selectedArticleId.value == article("Apple pie").id && article("Apple pie").is_read == 0L }
    }

    @Test
    fun contextMenuStarsAndSwipeMarksRead() {
        subscribe("/alpha")
        menu("article-${waitForArticle("Apple pie")}", "Star")
        compose.waitUntil(10_000) { article("Apple pie").is_starred == 1L }
        // Swiping a row right marks that article read.
        waitFor(hasTestTag("article-${article("Avocado toast").id}")).performTouchInput { swipeRight() }
        compose.waitUntil(10_000) { article("Avocado toast").is_read == 1L }
    }

    private fun waitForArticle(title: String): String {
        waitFor(hasText(title))
        return article(title).id
    }

    /** The titles of the listed articles, top to bottom. */
    private fun listedTitles(): List<String> {
        compose.waitForIdle()
        // Keeps the articles that have a tagged row and orders them by the row's top edge, so
        // titles come out in on-screen order.
        return db.articlesQueries.watchAll().executeAsList().mapNotNull { a ->
            compose.onAllNodes(hasTestTag("article-${a.id}")).fetchSemanticsNodes().firstOrNull()?.let { it.boundsInRoot.top to a.title }
        }.sortedBy { it.first }.map { it.second }
    }

    private fun listMenu(entry: String) {
        compose.onNodeWithContentDescription("Articles to show").performClick()
        waitFor(hasText(entry) and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
    }

    @Test
    fun theListMenuSortsHidesReadAndMarksAllRead() {
        subscribe("/alpha")
        waitFor(hasText("Avocado toast"))
        // By default the newest comes first: Apple pie is dated 22 January and Avocado toast 21.
        assertEquals(listOf("Apple pie", "Avocado toast"), listedTitles())
        listMenu("Oldest first")
        compose.waitUntil(10_000) { listedTitles() == listOf("Avocado toast", "Apple pie") }
        listMenu("Unread")
        waitFor(hasTestTag("article-${article("Apple pie").id}")).performTouchInput { swipeRight() }
        compose.waitUntil(10_000) { article("Apple pie").is_read == 1L }
        // With read articles hidden, Apple pie, which the swipe marked read, leaves the list.
        listMenu("Hide Read Articles")
        waitGone(hasText("Apple pie"))
        listMenu("Mark All as Read")
        // Mark All as Read also marks Avocado toast, the one still unread.
        compose.waitUntil(10_000) { article("Avocado toast").is_read == 1L }
    }

    @Test
    fun pullingTheListAndTheFeedRowsRefreshRefetch() {
        val alpha = subscribe("/alpha")
        waitFor(hasText("Avocado toast"))
        // The new item is served only on the next fetch of /alpha.
        alphaItems.add(0, "Apricot jam" to "sweet")
        // Pulled again while the rows still settle under the finger.
        compose.waitUntil(10_000) {
            val shown = compose.onAllNodes(hasText("Apricot jam")).fetchSemanticsNodes().isNotEmpty()
            // The pull is made on the scrollable node that holds the rows and dragged to its
            // bottom edge.
            if (!shown) compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Apple pie"))).performTouchInput { swipeDown(endY = bottom) }
            shown
        }
        alphaItems.add(0, "Almond cake" to "nutty")
        // The feed row's own Refresh entry fetches the item added after the pull.
        menu(feedRowTestTag(alpha), "Refresh")
        waitFor(hasText("Almond cake"))
    }

    @Test
    fun keysJAndKPageThroughTheListAndTheReaderToolbarMarksAndStars() {
        subscribe("/alpha")
        waitFor(hasText("Avocado toast"))
        // Keys go to the first root node; each J opens the next article, which marks it read,
        // first Apple pie and then Avocado toast.
        compose.onAllNodes(isRoot()).onFirst().performKeyInput { pressKey(Key.J) }
        compose.waitUntil(10_000) { article("Apple pie").is_read == 1L }
        compose.onAllNodes(isRoot()).onFirst().performKeyInput { pressKey(Key.J) }
        compose.waitUntil(10_000) { article("Avocado toast").is_read == 1L }
        // K goes back to Apple pie, which becomes the selected article.
        compose.onAllNodes(isRoot()).onFirst().performKeyInput { pressKey(Key.K) }
        compose.waitUntil(10_000) { koin<HomeViewModel>().selectedArticleRow.value?.id == article("Apple pie").id }
        // The reader toolbar's buttons, found by content description, mark the article unread and
        // star it.
        compose.onNodeWithContentDescription("Mark as unread").performClick()
        compose.onNodeWithContentDescription("Star").performClick()
        compose.waitUntil(10_000) { article("Apple pie").let { it.is_read == 0L && it.is_starred == 1L } }
    }

    @Test
    fun urlsAreCopiedAndOpenedInTheBrowser() {
        val alpha = subscribe("/alpha")
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        menu("article-${waitForArticle("Apple pie")}", "Copy URL")
        compose.waitUntil(10_000) { clipboard.primaryClip?.getItemAt(0)?.text == article("Apple pie").url }
        menu(feedRowTestTag(alpha), "Copy feed URL")
        compose.waitUntil(10_000) { clipboard.primaryClip?.getItemAt(0)?.text == server.url("/alpha").toString() }
        menu(feedRowTestTag(alpha), "Copy site URL")
        compose.waitUntil(10_000) { clipboard.primaryClip?.getItemAt(0)?.text == server.url("/").toString() }
        // The Robolectric shadow records the activities the application starts, and each
        // nextStartedActivity call takes the next one.
        val started = shadowOf(compose.activity.application)
        menu("article-${article("Avocado toast").id}", "Open in browser")
        assertEquals(article("Avocado toast").url, started.nextStartedActivity.dataString)
        menu("article-${article("Avocado toast").id}", "Share")
        @Suppress("DEPRECATION")
        val shared = started.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(article("Avocado toast").url, shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun searchFindsAnArticleByABodyWord() {
        subscribe("/alpha")
        waitFor(hasText("Avocado toast"))
        // zucchini appears only in Apple pie's description, so the match comes from the body, not
        // the title.
        compose.onNode(hasSetTextAction() and hasText("Search articles…")).performTextInput("zucchini")
        waitGone(hasText("Avocado toast"))
        waitFor(hasTestTag("article-${article("Apple pie").id}"))
        assertEquals(listOf("Apple pie"), shownArticles())
        // After the query is replaced with a title word, the match is highlighted, which shows up
        // as span styles on the row's text.
        compose.onNode(hasSetTextAction() and hasText("zucchini")).performTextReplacement("apple")
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Apple pie")).fetchSemanticsNodes().any { node ->
                node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.spanStyles.isNotEmpty() }
            }
        }
    }

    @Test
    fun foldersAndFeedsAreOrganisedFromTheFeedList() {
        val alpha = subscribe("/alpha")
        val beta = subscribe("/beta")
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Add Folder…").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name of the folder", substring = true)).performTextInput("Work")
        compose.onNodeWithText("Save").performClick()
        // The only folder in the database is the one just saved, so its id is read back from
        // there.
        val folder = waitFor(hasText("Work")).let { db.foldersQueries.watchAll().executeAsList().single().id }
        menu(folderRowTestTag(folder), "Edit")
        compose.onNode(hasSetTextAction() and hasText("Work")).performTextReplacement("Jobs")
        // The IME action confirms the rename without a Save press.
        compose.onNode(hasSetTextAction() and hasText("Jobs")).performImeAction()
        waitFor(hasText("Jobs"))
        val play = koin<FolderRepository>().createFolder("Play")
        // Play, created last, moves up above the folder now named Jobs.
        menu(folderRowTestTag(play), "Move up")
        compose.waitUntil(10_000) { db.foldersQueries.watchAll().executeAsList().map { it.id } == listOf(play, folder) }
        // Move to folder opens a submenu of folders, and menu picks Jobs from it.
        menu(feedRowTestTag(alpha), "Move to folder", "Jobs")
        menu(feedRowTestTag(beta), "Move to folder", "Jobs")
        compose.waitUntil(10_000) { db.feedsQueries.watchAll().executeAsList().all { it.folder_id == folder } }
        menu(feedRowTestTag(beta), "Move up")
        // Feed order follows sort_order, and Beta now comes before Alpha.
        compose.waitUntil(10_000) { db.feedsQueries.watchAll().executeAsList().sortedBy { it.sort_order }.map { it.id } == listOf(beta, alpha) }
        menu(feedRowTestTag(beta), "Rename")
        compose.onNode(hasSetTextAction() and hasText("Beta")).performTextReplacement("Bread")
        compose.onNode(hasSetTextAction() and hasText("Bread")).performImeAction()
        waitFor(hasText("Bread"))
        menu(feedRowTestTag(beta), "Unsubscribe")
        // Unsubscribing asks for confirmation before it deletes the feed.
        compose.onNodeWithText("Delete").performClick()
        waitGone(hasTestTag(feedRowTestTag(beta)))
        menu(folderRowTestTag(folder), "Delete")
        // Deleting the folder also asks for confirmation.
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        waitGone(hasText("Jobs"))
        // Alpha, which was inside the deleted folder, is still the one subscribed feed.
        assertEquals(listOf(alpha), db.feedsQueries.watchAll().executeAsList().map { it.id })
    }

    @Test
    fun draggingAFeedByItsHandleReordersIt() {
        val alpha = subscribe("/alpha")
        val beta = subscribe("/beta")
        waitFor(hasTestTag(feedRowTestTag(beta))).performTouchInput {
            // Presses 16 px in from the row's right edge and moves up in ten steps of an eighth of
            // the row height, 1.25 rows in all.
            down(centerRight - Offset(16f, 0f))
            repeat(10) { moveBy(Offset(0f, -height / 8f)) }
            up()
        }
        compose.waitUntil(10_000) { db.feedsQueries.watchAll().executeAsList().sortedBy { it.sort_order }.map { it.id } == listOf(beta, alpha) }
    }

    @Test
    fun tagsAreCreatedRenamedAndDeletedFromTheFeedList() {
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Add Tag…").performClick()
        compose.onNode(hasSetTextAction() and hasText("Enter tag name")).performTextInput("Later")
        compose.onNodeWithText("Save").performClick()
        waitFor(hasText("Later"))
        val tag = db.tagsQueries.watchAll().executeAsList().single().id
        val alpha = subscribe("/alpha")
        menu(feedRowTestTag(alpha), "Assign tags", "Later")
        // watchAllActive lists feed-tag links, and one must join Alpha with the new tag.
        compose.waitUntil(10_000) { db.feed_tagsQueries.watchAllActive().executeAsList().any { it.feed_id == alpha && it.tag_id == tag } }
        menu(tagRowTestTag(tag), "Change color")
        // The swatch's tag carries the same colour string that must then be stored on the tag.
        waitFor(hasTestTag(tagColorSwatchTestTag("#E53935"))).performClick()
        compose.waitUntil(10_000) { db.tagsQueries.watchAll().executeAsList().single().color == "#E53935" }
        menu(tagRowTestTag(tag), "Edit")
        compose.onNode(hasSetTextAction() and hasText("Later")).performTextReplacement("Soon")
        compose.onNode(hasSetTextAction() and hasText("Soon")).performImeAction()
        waitFor(hasText("Soon"))
        menu(tagRowTestTag(tag), "Delete")
        compose.onNode(hasText("Delete") and hasClickAction()).performClick()
        waitGone(hasText("Soon"))
    }

    @Test
    fun aRefreshFailureShowsOnTheFeedRowAndInTheNotificationCentre() {
        subscribe("/alpha")
        // The server stops at once; its shutdown may give up waiting on a connection the app still holds.
        runCatching { server.shutdown() }
        compose.onNodeWithContentDescription("Refresh").performClick()
        // The failure shows on the feed row as an icon described as Fetch error.
        waitFor(hasContentDescription("Fetch error"))
        // The alert's snackbar and its row in the centre both open the problem's details.
        // Both sit in popups that may still be sliding in, so they are tapped through their click action.
        waitFor(hasText("View") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("During the last refresh", substring = true))
        compose.onNode(hasText("OK") and hasClickAction()).performClick()
        waitGone(hasText("During the last refresh", substring = true))
        // The Notifications entry opens the centre, where the same failure has a row.
        compose.onNode(hasText("Notifications") and hasClickAction()).performClick()
        waitFor(hasText("None of the feeds could be reached", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("During the last refresh", substring = true))
        compose.onNode(hasText("OK") and hasClickAction()).performClick()
        compose.onNode(hasText("Notifications") and hasClickAction()).performClick()
        // Dismissing the only notification empties the centre.
        compose.onNodeWithContentDescription("Dismiss this notification").performClick()
        compose.waitUntil(10_000) { koin<NotificationCenter>().items.value.isEmpty() }
    }

    @Test
    fun aNotificationThatArrivesWhileTheCentreIsOpenReadsJustNow() {
        compose.onNode(hasText("Notifications") and hasClickAction()).performClick()
        waitFor(hasText("No notifications"))
        // Stamped with the app clock's current time, so its age reads Just now while the centre is
        // open.
        koin<NotificationCenter>().addCoalescing(newNotification(AppNotificationLevel.INFO, NotificationText.UpdateAvailable("9.9"), koin<Clock>().nowMillis()))
        waitFor(hasText("Version 9.9 is now available"))
        compose.onNodeWithText("Just now").assertExists()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun onAPhoneTheFeedListIsADrawerThatClosesOnASelection() {
        val row = hasTestTag(feedRowTestTag(subscribe("/alpha")))
        waitFor(row).assertIsDisplayed().performClick()
        // assertIsNotDisplayed throws until the drawer has closed, so it is polled inside
        // runCatching.
        compose.waitUntil(10_000) { runCatching { compose.onNode(row).assertIsNotDisplayed() }.isSuccess }
        compose.onNodeWithText("Apple pie").assertIsDisplayed()
        compose.onNodeWithContentDescription("Open feed list").performClick()
        compose.waitUntil(10_000) { runCatching { compose.onNode(row).assertIsDisplayed() }.isSuccess }
    }

    @Test
    fun aNotificationShowsTheMovedFeedOrOpensTheUpdatesTab() {
        val old = subscribe("/old")
        // Set after subscribing, so only the refresh sees the redirect.
        oldMoved = true
        waitFor(hasContentDescription("Refresh")).performClick()
        // Starred hides Oat cake, so only the notification's action can bring the moved feed's
        // articles back.
        compose.onAllNodes(hasText("Starred") and hasClickAction())[0].performClick()
        waitGone(hasText("Oat cake"))
        compose.onNode(hasText("Notifications") and hasClickAction()).performClick()
        waitFor(hasText("moved to another URL", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Banana bread"))
        // The feed lists both its old article and the one fetched from its new URL.
        assertEquals(listOf("Banana bread", "Oat cake"), shownArticles())
        // The stored feed URL now points at /beta.
        assertEquals(server.url("/beta").toString(), db.feedsQueries.getById(old).executeAsOne().url)

        val update = NotificationText.UpdateAvailable("9.9")
        // Timestamp 0, with an action that opens the settings tab with id updates.
        koin<NotificationCenter>().addCoalescing(newNotification(AppNotificationLevel.INFO, update, 0, AppNotificationAction.ShowSettingsTab("updates")))
        compose.onNode(hasText("Notifications") and hasClickAction()).performClick()
        waitFor(hasText("Version 9.9 is now available") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor(hasText("Check for updates automatically"))
    }
}
