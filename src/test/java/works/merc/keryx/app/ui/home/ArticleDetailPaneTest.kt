/*
 * Launches MainActivity, subscribes through the Koin FeedRepository to an RSS feed served by
 * MockWebServer, and finishes setup as local-only. It then opens an article, pages forward with
 * the reader's accessibility action and back with a swipe, and finally presses back. Each step is
 * confirmed both on HomeViewModel state and on the HTML last loaded into the accessible WebView.
 */
package works.merc.keryx.app.ui.home

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import works.merc.keryx.app.MainActivity
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.presentation.home.HomeViewModel

/** The reader pane on Home, from the launcher activity on a phone, over a local feed server. */
@RunWith(RobolectricTestRunner::class)
class ArticleDetailPaneTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = MockWebServer()
    /**
     * Lazy, so the view model is looked up only when first used, after the activity has started.
     */
    private val vm by lazy { KoinPlatform.getKoin().get<HomeViewModel>() }

    @After fun stop() = server.shutdown()

    @Test
    fun opensAnArticlePagesThroughTheListAndGoesBack() {
        // The three items are dated 3, 2 and 1 January, so the list reads Oak, Elm, Ash from
        // newest to oldest.
        val items = listOf("Oak" to "Wed, 03", "Elm" to "Tue, 02", "Ash" to "Mon, 01").joinToString("") { (title, day) ->
            "<item><title>$title</title><guid>$title</guid><description>&lt;p&gt;All about $title trees&lt;/p&gt;</description>" +
                "<pubDate>$day Jan 2024 10:00:00 GMT</pubDate></item>"
        }
        val rss = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Trees</title>$items</channel></rss>"
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/feed") MockResponse().setHeader("Content-Type", "application/rss+xml").setBody(rss)
                else MockResponse().setResponseCode(404)
        }
        // The feed is added before the setup screen is dismissed.
        runBlocking { KoinPlatform.getKoin().get<FeedRepository>().addFeed(server.url("/feed").toString()) }
        rule.onNode(hasText("Use locally only") and hasClickAction()).performClick()
        // Waits for Ash, the last item, so all three rows are listed.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Ash").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Elm").performClick()
        awaitReaderShows("Elm")

        // The reader's custom action is looked up by label and invoked while the UI is idle; it
        // moves from Elm to Ash.
        rule.runOnIdle {
            rule.onNodeWithTag(ARTICLE_READER_TEST_TAG).fetchSemanticsNode().config[SemanticsActions.CustomActions]
                .first { it.label == "Next article" }.action()
        }
        awaitReaderShows("Ash")
        // Swiping right returns to the previous article, Elm.
        rule.onNodeWithTag(ARTICLE_READER_TEST_TAG).performTouchInput { swipeRight() }
        awaitReaderShows("Elm")

        // Back with an article open clears the selection and removes the reader, while the list
        // stays in place.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(10_000) { vm.selectedArticleId.value == null }
        rule.onNodeWithTag(ARTICLE_READER_TEST_TAG).assertDoesNotExist()
        rule.onNodeWithText("Oak").assertExists()
    }

    /** Waits until the selection and the web view that accessibility sees show [title]'s page. */
    private fun awaitReaderShows(title: String) = rule.waitUntil(10_000) {
        vm.selectedArticleRow.value?.title == title && webViews(rule.activity.window.decorView).any {
            // Only a WebView marked important for accessibility counts. Its last loaded HTML must
            // contain the title, the body text and the feed title, so a page left over from
            // another article fails the check.
            it.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_YES &&
                shadowOf(it).lastLoadDataWithBaseURL?.data.orEmpty().let { html -> title in html && "All about $title trees" in html && "Trees" in html }
        }
    }

    /**
     * Walks the view tree depth first and collects every WebView at any depth.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
