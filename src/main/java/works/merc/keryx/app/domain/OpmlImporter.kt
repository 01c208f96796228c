package works.merc.keryx.app.domain

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import works.merc.keryx.app.core.FeedParseException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.KeryxDatabase

/** What an OPML import did: feeds subscribed, and feed outlines whose address was unusable. */
data class OpmlImportResult(val imported: Int, val failed: Int)

/**
 * Imports an OPML subscription list: each outline with an `xmlUrl` is a feed, each outline
 * around feeds a folder (a nested group joins its top-level folder). Folders and feeds that are
 * missing are created; subscribed feeds stay as they are. The feeds are fetched by the next refresh.
 */
class OpmlImporter(
    private val db: KeryxDatabase,
    private val feedRepository: FeedRepository,
    private val folderRepository: FolderRepository,
) {
    fun import(opml: String): Result<OpmlImportResult> {
        val body = Ksoup.parseXml(opml).children().firstOrNull { it.tagName().equals("opml", ignoreCase = true) }
            ?.children()?.firstOrNull { it.tagName().equals("body", ignoreCase = true) }
            ?: return Result.Err(FeedParseException("Not an OPML document"))
        var imported = 0
        var failed = 0
        fun visit(outline: Element, folderName: String?) {
            val url = outline.attr("xmlUrl").trim()
            val title = outline.attr("title").ifBlank { outline.attr("text") }.trim()
            when {
                url.startsWith("http://") || url.startsWith("https://") -> {
                    val folderId = folderName?.let(folderRepository::createFolder)
                    if (feedRepository.subscribe(url, title.ifEmpty { url }, folderId) != null) imported++
                }
                outline.hasAttr("xmlUrl") -> failed++
                else -> outline.outlines().forEach { visit(it, folderName ?: title.ifEmpty { null }) }
            }
        }
        db.transaction { body.outlines().forEach { visit(it, null) } }
        return Result.Ok(OpmlImportResult(imported, failed))
    }

    private fun Element.outlines(): List<Element> = children().filter { it.tagName().equals("outline", ignoreCase = true) }
}
