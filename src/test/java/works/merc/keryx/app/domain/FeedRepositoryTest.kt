/*
 * Tests FeedRepository against a FeedsFixture whose routes map decides each HTTP answer. Tests
 * change routes between calls to simulate updates, 304, 410, redirects, slow headers and missing
 * paths. addFeed fetches and stores a feed, and refreshFeeds returns a map from feed id to the
 * count of new articles or an error. The tests also check the stored URL, favicon, etag, problems
 * and notifications that these calls leave behind. A last test orders feeds within folders through
 * moveFeed.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import works.merc.keryx.app.core.FeedNotFoundException
import works.merc.keryx.app.core.FeedTimeoutException
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.errorOrNull

@RunWith(RobolectricTestRunner::class)
class FeedRepositoryTest {
    private val f = FeedsFixture()

    @After
    fun tearDown() = f.close()

    @Test
    fun addingRssAndAtomFeedsStoresTheirArticlesAndFavicon() = runBlocking {
        f.serve("/rss", f.rss("Daily", "one", "two"))
        // The Atom entry's link is relative. The next assertions expect it resolved against the
        // server.
        f.serve("/atom", """<feed xmlns="http://www.w3.org/2005/Atom"><title>Atomic</title><link href="/home"/>
            <entry><id>urn:a</id><title>alpha</title><link href="/a"/><updated>2024-01-02T03:04:05Z</updated>
            <content type="html">&lt;p&gt;body&lt;/p&gt;</content></entry></feed>""", "application/atom+xml")
        // rss() points each channel link at /site, so the favicon is resolved from this page's
        // shortcut icon.
        f.serve("/site", """<html><head><link rel="shortcut icon" href="/icon.png"></head></html>""", "text/html")

        val rss = (f.feeds.addFeed(f.url("/rss")) as Result.Ok).value
        val atom = (f.feeds.addFeed(f.url("/atom")) as Result.Ok).value

        assertEquals("Daily", rss.title)
        // articleIds returns sorted article titles, not ids.
        assertEquals(listOf("one", "two"), f.articleIds(rss.id))
        assertEquals(listOf("alpha"), f.articleIds(atom.id))
        assertEquals(f.url("/a"), f.db.articlesQueries.watchByFeed(atom.id).executeAsOne().url)
        assertEquals(f.url("/icon.png"), f.db.feedsQueries.getById(rss.id).executeAsOne().favicon_url)
        assertEquals(listOf("Daily", "Atomic"), f.feeds.feeds.first().map { it.title })
    }

    @Test
    fun htmlPageWithTwoAlternateLinksGivesTwoCandidates() = runBlocking {
        f.serve("/page", """<html><head><link rel="alternate" type="application/rss+xml" href="/rss" title="R">
            <link rel="alternate" type="application/atom+xml" href="/atom"><link rel="stylesheet" href="/s.css"></head></html>""",
            "text/html")
        val preview = f.feeds.previewFeed(f.url("/page")) as AddFeedPreview.Multiple
        assertEquals(listOf(f.url("/rss"), f.url("/atom")), preview.candidates.map { it.url })
    }

    @Test
    fun notModifiedKeepsArticlesAndGoneMarksTheFeed() = runBlocking {
        // Only this first answer carries the ETag, and later serves replace the route without one.
        f.serve("/rss", f.rss("Daily", "one"), headers = arrayOf("ETag" to "\"v1\""))
        val feed = (f.feeds.addFeed(f.url("/rss")) as Result.Ok).value
        f.serve("/rss", f.rss("Daily", "one", "two"))
        f.serve("/other", f.rss("Other", "x"))
        val other = (f.feeds.addFeed(f.url("/other")) as Result.Ok).value

        // One feed refreshed: only it gains articles.
        assertEquals(mapOf(feed.id to Result.Ok(1)), f.feeds.refreshFeeds(listOf(feed)))
        f.serve("/other", f.rss("Other", "x", "y"))

        f.routes["/rss"] = MockResponse().setResponseCode(304)
        // A 304 counts as Ok with zero new articles.
        assertEquals(Result.Ok(0), f.feeds.refreshFeeds(listOf(feed))[feed.id])
        // The stored ETag from the first answer is sent back as If-None-Match.
        assertEquals("\"v1\"", f.server.takeRequestWithPath("/rss").getHeader("If-None-Match"))
        assertEquals(listOf("one", "two"), f.articleIds(feed.id))
        assertEquals(listOf("x"), f.articleIds(other.id))

        f.routes["/rss"] = MockResponse().setResponseCode(410)
        // A 410 yields FeedNotFoundException with isGone set. It records a GONE problem and one
        // FeedGone notification, and the articles stay.
        val gone = f.feeds.refreshFeeds(listOf(feed))[feed.id]?.errorOrNull as FeedNotFoundException
        assertTrue(gone.isGone)
        assertEquals(mapOf(feed.id to FeedFetchProblem.GONE), f.feeds.feedProblems.first())
        assertEquals(NotificationText.FeedGone("Daily"), f.notifications.items.value.single().text)
        assertEquals(listOf("one", "two"), f.articleIds(feed.id))
    }

    @Test
    fun aPermanentRedirectMovesTheFeedAndTellsTheUser() = runBlocking {
        f.serve("/old", f.rss("Daily", "one"))
        val feed = (f.feeds.addFeed(f.url("/old")) as Result.Ok).value
        f.routes["/old"] = MockResponse().setResponseCode(301).setHeader("Location", "/moved")
        f.routes["/moved"] = MockResponse().setResponseCode(302).setHeader("Location", "/today")
        f.serve("/today", f.rss("Daily", "one", "two"))

        // The redirect chain ends at /today, which has one new article.
        assertEquals(Result.Ok(1), f.feeds.refreshFeeds(listOf(feed))[feed.id])
        // The stored URL follows the 301 to /moved, not the 302 target.
        assertEquals(f.url("/moved"), f.db.feedsQueries.getById(feed.id).executeAsOne().url)
        assertEquals(NotificationText.FeedUrlChanged("Daily"), f.notifications.items.value.single().text)
    }

    @Test
    fun fetchFailuresAreClassified() = runBlocking {
        // Headers are delayed 3 s against a 1 s timeout. The fixture reads timeoutSeconds on each
        // fetch, so changing it after construction works.
        f.routes["/slow"] = MockResponse().setBody(f.rss("Slow")).setHeadersDelay(3, java.util.concurrent.TimeUnit.SECONDS)
        f.timeoutSeconds = 1
        assertTrue(f.feeds.feedFetcher.fetch(f.url("/slow")).errorOrNull is FeedTimeoutException)
        // /missing has no route, so the server answers 404, which is not treated as gone.
        val missing = f.feeds.feedFetcher.fetch(f.url("/missing")).errorOrNull as FeedNotFoundException
        assertTrue(!missing.isGone)
    }

    @Test
    fun feedMovesIntoAFolderAndReorders() {
        val (a, b, c) = listOf("a", "b", "c").map { f.feeds.subscribe(f.url("/$it"), it, null)!! }
        val folder = f.folders.createFolder("News")
        f.feeds.moveFeed(c, folder)
        // With a target, b is placed before c in the folder, and the next line moves a back to top
        // level.
        f.feeds.moveFeed(b, folder, targetFeedId = c)
        f.feeds.moveFeed(a, null, targetFeedId = null)

        assertEquals(listOf(b, c), f.db.feedsQueries.getByFolder(folder).executeAsList().map { it.id })
        assertEquals(listOf(a), f.db.feedsQueries.getByFolder(null).executeAsList().map { it.id })
        // Moving c onto b puts c first: c, b.
        f.feeds.moveFeed(c, folder, targetFeedId = b)
        assertEquals(listOf(c, b), f.db.feedsQueries.getByFolder(folder).executeAsList().map { it.id })
    }

    private fun okhttp3.mockwebserver.MockWebServer.takeRequestWithPath(path: String) =
        generateSequence { takeRequest(1, java.util.concurrent.TimeUnit.SECONDS) }.last { it.path == path }
}
