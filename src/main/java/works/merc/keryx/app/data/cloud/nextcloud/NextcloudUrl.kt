package works.merc.keryx.app.data.cloud.nextcloud

import works.merc.keryx.app.core.NextcloudServerException
import works.merc.keryx.app.core.NextcloudServerProblem
import works.merc.keryx.app.core.Result
import java.util.Locale

private const val HTTPS_PREFIX: String = "https://"

private val SCHEME_PATTERN: Regex = Regex("^([A-Za-z][A-Za-z0-9+.-]*)://")

private val AUTHORITY_PATTERN: Regex =
    Regex("""(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*|\[[0-9A-Fa-f:.]+])(?::\d{1,5})?""")

// Entry points after which nothing belongs to the server root.
private val ENTRY_POINT_SEGMENTS: List<String> = listOf("/index.php", "/remote.php", "/status.php", "/apps/")

/** Trailing pages pasted from a browser that are not part of the server root. Stripped
 * only from the end of the path. */
private val TRAILING_PAGES: List<String> = listOf("/login")

/**
 * Reduce a user-entered address to the canonical Nextcloud server root:
 * ``https://host[:port][/subpath]``.
 *
 * A non-HTTPS scheme is rejected rather than upgraded; an address without a scheme gets
 * ``https://``. Empty input, a query, fragment or whitespace, credentials and a malformed host
 * are rejected. Anything from a known entry point on, and a trailing ``/login``, is cut off.
 */
fun normalizeNextcloudUrl(input: String): Result<String> {
    var remainder = input.trim()
    if (remainder.isEmpty()) return notNextcloud("Empty server address")

    // Only HTTPS is accepted when a scheme is given.
    val scheme = SCHEME_PATTERN.find(remainder)?.groupValues?.get(1)
    if (scheme != null) {
        if (!scheme.equals("https", ignoreCase = true)) {
            return Result.Err(
                NextcloudServerException(
                    NextcloudServerProblem.HTTPS_REQUIRED,
                    "Server address must use HTTPS",
                ),
            )
        }
        remainder = remainder.substring(scheme.length + "://".length)
    }

    // Reject a query, fragment or whitespace anywhere in the address.
    if (remainder.any { it == '?' || it == '#' || it.isWhitespace() }) {
        return notNextcloud("Server address must not contain a query, fragment or whitespace")
    }

    val authority = remainder.substringBefore('/')
    if (authority.contains('@')) return notNextcloud("Server address must not contain credentials")
    if (!AUTHORITY_PATTERN.matches(authority)) return notNextcloud("Malformed server host")

    val afterAuthority = remainder.substring(authority.length)
    return Result.Ok("https://${authority.lowercase(Locale.ROOT)}${basePath(afterAuthority)}")
}

/** The path portion of a Nextcloud address with the entry point and any trailing page cut off. */
private fun basePath(rawPath: String): String {
    // Earliest position of any entry point.
    val entryIndex =
        ENTRY_POINT_SEGMENTS
            .mapNotNull { segment -> rawPath.indexOfWholeSegment(segment) }
            .minOrNull()
    val beforeEntry = (if (entryIndex != null) rawPath.substring(0, entryIndex) else rawPath).trimEnd('/')
    // Only a real ``/login`` segment is removed: ``/loginsomething`` or ``/mylogin`` is a
    // different page that happens to end with the same characters.
    val withoutPage = TRAILING_PAGES.firstOrNull { beforeEntry.endsWith(it) }?.let(beforeEntry::removeSuffix) ?: beforeEntry
    return withoutPage.trimEnd('/')
}

// Index of the first occurrence of [segment] that ends at a path boundary (end of the string or
// a following ``/``), or null. A segment ending in ``/`` matches wherever it occurs.
private fun String.indexOfWholeSegment(segment: String): Int? {
    var from = 0
    while (true) {
        val index = indexOf(segment, from)
        if (index < 0) return null
        val end = index + segment.length
        if (segment.endsWith('/') || end == length || this[end] == '/') return index
        from = index + 1
    }
}

private fun notNextcloud(message: String): Result.Err =
    Result.Err(NextcloudServerException(NextcloudServerProblem.NOT_NEXTCLOUD, message))

/**
 * True when [url] starts with ``https://``, ignoring case.
 */
fun isHttpsUrl(url: String): Boolean = url.startsWith(HTTPS_PREFIX, ignoreCase = true)
