/*
 * Builds an in-memory KeryxDatabase with article, feed, folder and tag repositories over it. It
 * also runs a MockWebServer on loopback whose answers come from the mutable routes map. The
 * repositories share one PendingLocalWrites and one HTTP client, and FeedRepository gets a favicon
 * miss store kept in a plain map and a hook that counts its runs. serve and rss fill routes with
 * RSS bodies whose links point back at this server. close releases the HTTP client, server and
 * driver.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.FtsSearch
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.data.remote.FaviconResolver
import works.merc.keryx.app.data.remote.FeedFetcher

/** An in-memory database with the feed repositories over it, and a local server of feed files. */
class FeedsFixture : AutoCloseable {
    /** Path to response; a missing path answers 404. */
    val routes = mutableMapOf<String, MockResponse>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Looked up at request time, so tests can replace a route between fetches.
            override fun dispatch(request: RecordedRequest) = routes[request.path] ?: MockResponse().setResponseCode(404)
        }
        // Port 0 lets the OS pick a free port on loopback.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    val driver = AndroidSqliteDriver(KeryxDatabase.Schema, RuntimeEnvironment.getApplication(), null)
    val db = KeryxDatabase(driver)
    val notifications = NotificationCenter()
    val activity = ActivityCenter()
    val http = HttpClient(OkHttp)
    /**
     * Read through the lambda passed to FeedFetcher on each fetch.
     */
    var timeoutSeconds = 10
    val misses = mutableMapOf<String, Long>()
    /**
     * Counts updateHook calls, such as the single run OpmlTransferTest expects per import.
     */
    var hookRuns = 0
    val writes = PendingLocalWrites()
    val articles = ArticleRepository(db, FtsSearch(FtsManager(driver)), SystemClock, writes)
    val feeds = FeedRepository(
        db, FeedFetcher(http) { timeoutSeconds }, FaviconResolver(http), articles, SystemClock, notifications, activity,
        CoroutineScope(SupervisorJob() + Dispatchers.Unconfined),
        favicons = object : FaviconMissStore {
            override fun missedAt(feedId: String) = misses[feedId]
            override fun recordMiss(feedId: String, at: Long) { misses[feedId] = at }
            override fun clearMiss(feedId: String) { misses.remove(feedId) }
        },
        sqlLimits = SqlLimits(),
        updateHook = { hookRuns++ },
    )
    val folders = FolderRepository(db, SystemClock, writes, feeds)
    val tags = TagRepository(db, SystemClock, writes)

    fun url(path: String) = server.url(path).toString()

    fun serve(path: String, body: String, type: String = "application/rss+xml", vararg headers: Pair<String, String>) {
        // Extra headers are set after Content-Type, so a Content-Type pair overrides type.
        routes[path] = MockResponse().setBody(body).setHeader("Content-Type", type)
            .apply { headers.forEach { (k, v) -> setHeader(k, v) } }
    }

    /**
     * Each item string is used as the item's title, guid and link path, e.g. "one" links to /one.
     */
    fun rss(title: String, vararg items: String) =
        """<?xml version="1.0"?><rss version="2.0"><channel><title>$title</title><link>${url("/site")}</link>""" +
            items.joinToString("") { "<item><title>$it</title><link>${url("/$it")}</link><guid>$it</guid>" +
                "<description>About $it</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>" } +
            "</channel></rss>"

    fun articleIds(feedId: String) =
        db.articlesQueries.watchByFeed(feedId).executeAsList().map { it.title }.sorted()

    override fun close() {
        http.close()
        server.shutdown()
        driver.close()
    }
}
