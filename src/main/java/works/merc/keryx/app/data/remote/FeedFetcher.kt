/*
 * Fetches a feed with a conditional GET and parses RSS 2.0, RSS 1.0 (RDF) and Atom with ksoup's
 * XML parser. An HTML page answers with the feed links its head announces.
 */
package works.merc.keryx.app.data.remote

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.takeFrom
import io.ktor.http.isSecure
import io.ktor.http.isSuccess
import java.io.IOException
import java.io.InterruptedIOException
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.withTimeoutOrNull
import works.merc.keryx.app.core.DiscoveredFeedLink
import works.merc.keryx.app.core.DiscoveredFeedType
import works.merc.keryx.app.core.FeedDiscoveryException
import works.merc.keryx.app.core.FeedFetchException
import works.merc.keryx.app.core.FeedNotFoundException
import works.merc.keryx.app.core.FeedParseException
import works.merc.keryx.app.core.FeedTimeoutException
import works.merc.keryx.app.core.HtmlText
import works.merc.keryx.app.core.Result

/**
 * Downloads and parses feeds over [http]. [timeoutSeconds] is read on every fetch, so a changed
 * read-timeout setting applies to the next request.
 */
class FeedFetcher(
    http: HttpClient,
    private val timeoutSeconds: () -> Number,
) {
    /** [http] without its own redirect handling: [fetch] follows redirects itself, to tell permanent ones. */
    private val http = http.config { followRedirects = false }

    /**
     * Fetches [url], sending [etag] and [lastModified] as `If-None-Match` / `If-Modified-Since`.
     * A 304 gives a [FetchedFeed] with `notModified` set; 404 and 410 give [FeedNotFoundException]
     * (gone for 410); an HTML page gives [FeedDiscoveryException] with its feed links. Redirects
     * are followed; where the first ones are permanent (301, 308), `movedTo` names where they lead.
     */
    suspend fun fetch(url: String, etag: String? = null, lastModified: String? = null): Result<FetchedFeed> {
        val timeout = (timeoutSeconds().toDouble() * 1000).toLong().milliseconds
        var movedTo: String? = null
        val (response, body) = try {
            withTimeoutOrNull(timeout) {
                var response = get(url, etag, lastModified)
                var temporary = false
                for (hop in 1..MAX_REDIRECTS) {
                    val location = response.headers[HttpHeaders.Location]
                    if (response.status.value !in REDIRECTS || location == null) break
                    val next = URLBuilder(response.request.url).takeFrom(location).build()
                    // As Ktor's own redirect handling: HTTPS is never left for plain HTTP.
                    if (response.request.url.protocol.isSecure() && !next.protocol.isSecure()) break
                    if (response.status.value in PERMANENT_REDIRECTS && !temporary) movedTo = "$next" else temporary = true
                    response = get("$next", etag, lastModified)
                }
                response to response.bodyAsText()
            } ?: return Result.Err(FeedTimeoutException())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.Err(
                when (e) {
                    is InterruptedIOException, is HttpRequestTimeoutException -> FeedTimeoutException()
                    is IOException -> FeedFetchException(e.message ?: e.toString(), noResponse = true)
                    else -> FeedFetchException(e.message ?: e.toString())
                },
            )
        }
        val finalUrl = response.request.url.toString()
        val newEtag = response.headers[HttpHeaders.ETag] ?: etag
        val newLastModified = response.headers[HttpHeaders.LastModified] ?: lastModified
        val result = when {
            response.status == HttpStatusCode.NotModified ->
                Result.Ok(FetchedFeed(finalUrl, "", null, null, emptyList(), newEtag, newLastModified, notModified = true))
            response.status == HttpStatusCode.NotFound -> Result.Err(FeedNotFoundException("HTTP 404"))
            response.status == HttpStatusCode.Gone -> Result.Err(FeedNotFoundException("HTTP 410", isGone = true))
            !response.status.isSuccess() ->
                Result.Err(FeedFetchException("HTTP ${response.status.value}", statusCode = response.status.value))
            else -> parseFeed(body, finalUrl, newEtag, newLastModified)
        }
        return if (result is Result.Ok) Result.Ok(result.value.copy(movedTo = movedTo)) else result
    }

    private suspend fun get(url: String, etag: String?, lastModified: String?): HttpResponse = http.get(url) {
        etag?.let { header(HttpHeaders.IfNoneMatch, it) }
        lastModified?.let { header(HttpHeaders.IfModifiedSince, it) }
    }
}

/** How many redirects a fetch follows. */
private const val MAX_REDIRECTS = 20

private val REDIRECTS = setOf(301, 302, 303, 307, 308)
private val PERMANENT_REDIRECTS = setOf(301, 308)

/** Parses [body] read from [url] as RSS 2.0, RSS 1.0 or Atom; an HTML page yields its feed links. */
internal fun parseFeed(body: String, url: String, etag: String?, lastModified: String?): Result<FetchedFeed> {
    val root = try {
        Ksoup.parseXml(body, url).children().firstOrNull()
    } catch (e: Exception) {
        null
    }
    val channel: Element
    val items: List<Element>
    when (root?.tagName()?.lowercase()) {
        "rss" -> {
            channel = root.child("channel") ?: return Result.Err(FeedParseException("RSS without a channel"))
            items = channel.childrenNamed("item")
        }
        "rdf:rdf" -> {
            channel = root.child("channel") ?: return Result.Err(FeedParseException("RDF without a channel"))
            items = root.childrenNamed("item")
        }
        "feed" -> return Result.Ok(parseAtom(root, url, etag, lastModified))
        else -> return discoverFeeds(body, url)
    }
    val articles = items.mapNotNull { item ->
        val link = item.childText("link") ?: item.childText("guid")?.takeIf { it.startsWith("http") }
        val guid = item.childText("guid") ?: link ?: item.childText("title") ?: return@mapNotNull null
        FetchedArticle(
            guid = guid,
            url = link.orEmpty(),
            title = item.childText("title").orEmpty(),
            author = item.childText("author") ?: item.childText("dc:creator"),
            publishedAt = parseDate(item.childText("pubDate") ?: item.childText("dc:date")),
            content = item.childText("content:encoded"),
            summary = item.childText("description"),
        )
    }
    return Result.Ok(
        FetchedFeed(
            url = url,
            title = channel.childText("title") ?: url,
            siteUrl = channel.childText("link"),
            description = channel.childText("description"),
            articles = articles,
            etag = etag,
            lastModified = lastModified,
        ),
    )
}

private fun parseAtom(feed: Element, url: String, etag: String?, lastModified: String?): FetchedFeed {
    val entries = feed.childrenNamed("entry").mapNotNull { entry ->
        val link = entry.alternateLink()
        val guid = entry.childText("id") ?: link ?: return@mapNotNull null
        FetchedArticle(
            guid = guid,
            url = link.orEmpty(),
            title = entry.child("title")?.let { if (it.attr("type") in setOf("html", "xhtml")) HtmlText.toPlainText(atomText(it)) else it.text() }.orEmpty(),
            author = entry.child("author")?.childText("name"),
            publishedAt = parseDate(entry.childText("published") ?: entry.childText("updated")),
            content = entry.child("content")?.let(::atomText),
            summary = entry.child("summary")?.let(::atomText),
        )
    }
    return FetchedFeed(
        url = url,
        title = feed.child("title")?.let(::atomText)?.ifBlank { null } ?: url,
        siteUrl = feed.alternateLink(),
        description = feed.child("subtitle")?.let(::atomText),
        articles = entries,
        etag = etag,
        lastModified = lastModified,
    )
}

/** The feed links that an HTML page names in its `<link rel="alternate">` tags. */
private fun discoverFeeds(body: String, url: String): Result<FetchedFeed> {
    val candidates = Ksoup.parse(body, url).select("link[href]").mapNotNull { link ->
        if (link.attr("rel").split(' ').none { it.equals("alternate", ignoreCase = true) }) return@mapNotNull null
        val type = link.attr("type").lowercase()
        val kind = when {
            "atom+xml" in type -> DiscoveredFeedType.Atom
            "rss+xml" in type || "rdf+xml" in type -> DiscoveredFeedType.Rss
            else -> return@mapNotNull null
        }
        DiscoveredFeedLink(link.absUrl("href"), link.attr("title").ifBlank { null }, kind)
    }.distinctBy { it.url }
    return if (candidates.isEmpty()) {
        Result.Err(FeedParseException("Not an RSS or Atom feed"))
    } else {
        Result.Err(FeedDiscoveryException(candidates))
    }
}

/** Atom text constructs: `xhtml` content is markup, `text` and `html` are character data. */
private fun atomText(element: Element): String =
    if (element.attr("type") == "xhtml") element.html().trim() else element.text()

/** The `rel="alternate"` link of an Atom feed or entry (a link without rel counts as one). */
private fun Element.alternateLink(): String? =
    childrenNamed("link")
        .firstOrNull { it.attr("rel").ifEmpty { "alternate" } == "alternate" && it.attr("href").isNotBlank() }
        ?.absUrl("href")
        ?.ifBlank { null }

private fun Element.childrenNamed(name: String): List<Element> =
    children().filter { it.tagName().equals(name, ignoreCase = true) }

private fun Element.child(name: String): Element? = childrenNamed(name).firstOrNull()

private fun Element.childText(name: String): String? = child(name)?.text()?.trim()?.ifEmpty { null }

/** RFC 822 dates (RSS) and ISO 8601 dates (Atom, Dublin Core) in epoch milliseconds. */
private fun parseDate(text: String?): Long? {
    if (text == null) return null
    return runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }
            .getOrNull()
}
