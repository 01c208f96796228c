package works.merc.keryx.app.data.remote

import com.fleeksoft.ksoup.Ksoup
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.net.URI
import kotlin.coroutines.cancellation.CancellationException

/**
 * Finds a site's icon: the page's `<link rel="icon">` (or `shortcut icon`), else `/favicon.ico`
 * when the site serves one.
 */
class FaviconResolver(private val http: HttpClient) {
    /** The icon URL for the site at [siteUrl], or null when it has none or cannot be reached. */
    suspend fun resolve(siteUrl: String): String? {
        val page = orNull { http.get(siteUrl) }
        if (page != null && page.status.isSuccess()) {
            val declared = orNull { Ksoup.parse(page.bodyAsText(), page.request.url.toString()) }
                ?.select("link[href]")
                ?.firstOrNull { link -> link.attr("rel").lowercase().split(' ').contains("icon") }
                ?.absUrl("href")
            if (!declared.isNullOrBlank()) return declared
        }
        val fallback = orNull { URI(siteUrl).resolve("/favicon.ico").toString() } ?: return null
        return fallback.takeIf { orNull { http.get(fallback).status.isSuccess() } == true }
    }

    private inline fun <T> orNull(block: () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
}
