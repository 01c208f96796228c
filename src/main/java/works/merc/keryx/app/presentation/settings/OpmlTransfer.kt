/*
 * Builds an OPML 2.0 document from the current folders and feeds, and hands imports to the
 * importer. The export reads the first value of each repository flow, stamps the head with the
 * clock's time, writes each folder as an outline wrapping its feeds, then writes the remaining
 * feeds at the top level. Every text and attribute value goes through escape.
 */
package works.merc.keryx.app.presentation.settings

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.domain.FolderRepository
import works.merc.keryx.app.domain.OpmlImportResult
import works.merc.keryx.app.domain.OpmlImporter
import works.merc.keryx.app.domain.displayTitle

/** OPML 2.0 export of the folders and feeds, and import through [importer]. */
class OpmlTransfer(
    private val feedRepository: FeedRepository,
    private val folderRepository: FolderRepository,
    private val importer: OpmlImporter,
    private val clock: Clock,
) {
    /** The subscriptions as an OPML 2.0 document: folders in order with their feeds, then the rest. */
    suspend fun exportOpml(): String {
        val feeds = feedRepository.feeds.first()
        val folders = folderRepository.folders.first()
        // The clock's epoch millis are formatted in RFC 1123 style at offset zero, as the
        // dateCreated element's text.
        val date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(clock.nowMillis()).atOffset(ZoneOffset.UTC))
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<opml version=\"2.0\">\n")
            append("  <head>\n    <title>Keryx subscriptions</title>\n    <dateCreated>$date</dateCreated>\n  </head>\n  <body>\n")
            folders.forEach { folder ->
                val name = escape(folder.name)
                append("    <outline text=\"$name\" title=\"$name\">\n")
                feeds.filter { it.folder_id == folder.id }.forEach { append("      ").append(feedOutline(it)) }
                append("    </outline>\n")
            }
            // A feed whose folder_id is null or names no listed folder goes at the top level, so
            // no feed is left out of the export.
            feeds.filter { feed -> folders.none { it.id == feed.folder_id } }.forEach { append("    ").append(feedOutline(it)) }
            append("  </body>\n</opml>\n")
        }
    }

    /** Imports [opml]; new subscriptions are then fetched in the background. */
    fun importOpml(opml: String): Result<OpmlImportResult> {
        val result = importer.import(opml)
        // Only an Ok result with at least one imported subscription calls subscriptionsChanged; an
        // Err or zero imports is returned unchanged.
        if (result is Result.Ok && result.value.imported > 0) feedRepository.subscriptionsChanged()
        return result
    }

    private fun feedOutline(feed: Feeds): String {
        val title = escape(feed.displayTitle())
        // The htmlUrl attribute is written only when site_url is not null.
        val site = feed.site_url?.let { " htmlUrl=\"${escape(it)}\"" }.orEmpty()
        return "<outline type=\"rss\" text=\"$title\" title=\"$title\" xmlUrl=\"${escape(feed.url)}\"$site/>\n"
    }

    /**
     * The ampersand is replaced first so that entities made by the later replacements are not
     * escaped again; "A<B" becomes "A&lt;B", not "A&amp;lt;B".
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
