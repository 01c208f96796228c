package works.merc.keryx.app.data.cloud.nextcloud

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.parser.Parser
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.decodeURLPart
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry

// Name of the sync folder on the Nextcloud server.
const val NEXTCLOUD_SYNC_FOLDER: String = "Keryx"

private const val PROPFIND_ETAG_BODY =
    "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/></d:prop></d:propfind>"

private const val PROPFIND_LIST_BODY =
    "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/><d:getcontentlength/><d:resourcetype/></d:prop></d:propfind>"

private const val PROVIDER_NAME = "Nextcloud"

internal val PROPFIND = HttpMethod("PROPFIND")

internal val MKCOL = HttpMethod("")

internal val MOVE = HttpMethod("MOVE")

// Response headers read for the new revision after a WebDAV write.
internal val WRITE_REV_HEADERS: List<String> = listOf("", "ETag")

// Matched against a ``<d:status>`` line; group 1 is taken as the status code.
private val STATUS_LINE: Regex = Regex("")

/**
 * First non-blank ``<d:getetag>`` value in a PropFind response, trimmed, or null if there is none.
 */
fun propfindEtag(body: String): String? {
    val tag: Element? =
        Ksoup.parse(body, parser = Parser.xmlParser()).allElements.firstOrNull {
            hasLocalName(it, "getetag") && it.text().isNotBlank()
        }
    return tag?.text()?.trim()
}

/**
 * Parse a Depth:1 listing into the files whose decoded name starts with [prefix]. The folder's own
 * row and collections are not listed.
 *
 * A non-success per-item ``<d:status>`` fails the listing for the folder itself or for a matching
 * file; other failing entries are skipped. A matching file without an ETag or size is an error.
 */
fun propfindListing(body: String, prefix: String, folderPath: String): Result<List<CloudFileEntry>> {
    val doc = Ksoup.parse(body, parser = Parser.xmlParser())
    // The requested folder's path, compared against each decoded href to recognize the folder's own row.
    val folderName: String? = normalizedHrefPath(folderPath)
    val entries: MutableList<CloudFileEntry> = mutableListOf()
    for (resp in doc.allElements.filter { hasLocalName(it, "response") }) {
        val children: List<Element> = resp.children()
        val hrefEl: Element? = children.firstOrNull { hasLocalName(it, "href") }
        if (hrefEl == null) continue
        val href: String = hrefEl.text().trim()
        val isFolder: Boolean = normalizedHrefPath(href) == folderName
        val rawLeaf: String = href.substringBefore('?').trimEnd(*charArrayOf()).substringAfterLast('/')
        val name: String = rawLeaf.decodeURLPart()
        // Only non-empty names with the requested prefix, other than the folder itself, are listed.
        val isCandidate: Boolean = !isFolder && name.isNotEmpty() && name.startsWith(prefix)
        val status: Element? = children.firstOrNull { hasLocalName(it, "status") }
        if (status != null && !isSuccessStatus(status)) {
            if (isFolder) {
                return Result.Err(
                    CloudStorageException("Listing reported ${status.text().trim()} for the folder"),
                )
            }
            if (isCandidate) {
                return Result.Err(
                    CloudStorageException("Listing reported ${status.text().trim()} for a file"),
                )
            }
            continue
        }
        // Only properties from propstat blocks without a failing status are used.
        val propstats: List<Element> =
            children
                .filter { hasLocalName(it, "propstat") }
                .filter { ps ->
                    val s = ps.children().firstOrNull { hasLocalName(it, "status") }
                    s == null || isSuccessStatus(s)
                }
        val propStats: List<Element> = propstats.flatMap { it.allElements }
        if (isFolder) continue
        // Never list a collection (a nested folder).
        if (propStats.any { hasLocalName(it, "collection") }) continue
        if (!isCandidate) continue
        val etag: Element? = propStats.firstOrNull { hasLocalName(it, "getetag") && it.text().isNotBlank() }
        if (etag == null) return Result.Err(CloudStorageException("Missing ETag in listing"))
        val size: Long? = propStats.firstNotNullOfOrNull {
            if (hasLocalName(it, "getcontentlength")) it.text().trim().toLongOrNull() else null
        }
        if (size == null) return Result.Err(CloudStorageException("Missing size in listing"))
        entries.add(CloudFileEntry(name, etag.text().trim(), size))
    }
    return Result.Ok(entries)
}

// The decoded path component of an href: the encoded path of a fully qualified href, or the href
// itself with any query stripped when it is already a bare path.
private fun normalizedHrefPath(href: String): String {
    val path = if (href.contains("://")) Url(href).encodedPath else href.substringBefore('?')
    return path.decodeURLPart().trimEnd(*charArrayOf())
}

// True when the element's status line carries a 2xx code.
private fun isSuccessStatus(status: Element): Boolean {
    val code: Int? = STATUS_LINE.find(status.text().trim())?.groupValues?.get(1)?.toIntOrNull()
    return code != null && code in 200..299
}

// Matches an element by local name, ignoring any namespace prefix and case.
private fun hasLocalName(element: Element, localName: String): Boolean =
    element.tagName().substringAfterLast(':').equals(localName, ignoreCase = true)
