/*
 * Reads reader HTML into ArticleBlocks for the Compose fallback reader. Block elements become
 * headings, paragraphs, pictures, quotes, lists, code, rules, embeds, captions, tables, figures and
 * definitions; text and inline markup between them become paragraphs of styled runs, with links
 * that open in the browser. Other containers are read through; scripts, styles and forms are
 * dropped.
 */
package works.merc.keryx.app.ui.article

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.Node
import com.fleeksoft.ksoup.nodes.TextNode
import works.merc.keryx.app.platform.BrowserOpener
import works.merc.keryx.app.presentation.home.isHttpOrHttpsUrl

/**
 * Elements with these tags are dropped together with all their content, both between blocks and
 * inside inline text.
 */
private val SKIPPED_TAGS = setOf("head", "script", "style", "noscript", "template", "form", "button", "input", "select", "textarea", "svg")
/**
 * Each of these becomes an Embed button when it yields an http or https URL, and is dropped
 * otherwise.
 */
private val EMBED_TAGS = setOf("iframe", "video", "audio", "embed", "object")
/**
 * These stay inside the running paragraph, and br turns into a line break. When one holds an img
 * it is handled as a block instead, so the picture is not lost.
 */
private val INLINE_TAGS = setOf(
    "a", "abbr", "b", "br", "cite", "code", "del", "em", "font", "i", "ins", "kbd", "mark", "q", "s",
    "small", "span", "strike", "strong", "sub", "sup", "time", "u", "var",
)

/** The blocks of [html]'s body; links are drawn in [linkColor]. */
internal fun parseArticleBlocks(html: String, linkColor: Color): List<ArticleBlock> =
    BlockReader(linkColor).blocksOf(Ksoup.parse(html).body(), depth = 0)

/**
 * Holds atBreak across inline calls, so one reader must build one run at a time;
 * parseArticleBlocks makes a fresh reader per document.
 */
private class BlockReader(private val linkColor: Color) {
    // Gathers consecutive text and inline nodes into one paragraph, flushed before each block
    // element and at the end. "Hi <b>there</b><p>x</p>" gives Paragraph("Hi there") and then
    // Paragraph("x").
    fun blocksOf(parent: Element, depth: Int): List<ArticleBlock> {
        val blocks = mutableListOf<ArticleBlock>()
        val loose = mutableListOf<Node>()
        fun flushLoose() {
            // Whitespace-only runs give null and add no paragraph.
            inline(loose)?.let { blocks += ArticleBlock.Paragraph(it) }
            loose.clear()
        }
        for (node in parent.childNodes()) {
            when {
                node is TextNode -> loose.add(node)
                // Comments and other non-element nodes fall here too and are ignored.
                node !is Element || node.normalName() in SKIPPED_TAGS -> Unit
                // An inline element holding an img goes to blockOf. There a link turns its images
                // into linked pictures, and other tags such as span are read through.
                node.normalName() in INLINE_TAGS && node.select("img").isEmpty() -> loose.add(node)
                else -> {
                    flushLoose()
                    blocks += blockOf(node, depth)
                }
            }
        }
        flushLoose()
        return blocks
    }

    // Returns a list because one element may yield several blocks, as with p, a and dl, or none.
    // depth grows only inside list items.
    private fun blockOf(element: Element, depth: Int): List<ArticleBlock> {
        val tag = element.normalName()
        return when {
            // The level comes from the digit: "h3" gives level 3. A heading with no visible text
            // is dropped.
            tag.length == 2 && tag[0] == 'h' && tag[1] in '1'..'6' ->
                listOfNotNull(inline(element)?.let { ArticleBlock.Heading(tag[1].digitToInt(), it, alignOf(element)) })
            // Images inside a paragraph come out first as Pictures, above its text, even when they
            // sat after the words. The text itself never shows them.
            tag == "p" -> element.select("img").mapNotNull(::picture) + listOfNotNull(
                inline(element)?.let {
                    ArticleBlock.Paragraph(it, alignOf(element), muted = element.hasClass("meta") || element.hasClass("placeholder"))
                },
            )
            tag == "img" -> listOfNotNull(picture(element))
            // Each image in a link becomes a picture that opens the link; an empty href yields
            // null and leaves the picture unclickable. The link's text still becomes its own
            // paragraph.
            tag == "a" -> element.select("img").mapNotNull { picture(it, link = element.absUrl("href").ifEmpty { null }) } +
                listOfNotNull(inline(listOf(element))?.let { ArticleBlock.Paragraph(it) })
            tag == "blockquote" -> listOf(ArticleBlock.Quote(blocksOf(element, depth)))
            // A missing or non-numeric start attribute counts from 1. Only direct li children
            // become items.
            tag == "ul" || tag == "ol" -> listOf(
                ArticleBlock.Bullets(
                    ordered = tag == "ol",
                    start = element.attr("start").toIntOrNull() ?: 1,
                    depth = depth,
                    items = element.children().filter { it.normalName() == "li" }.map { blocksOf(it, depth + 1) },
                ),
            )
            // wholeText keeps the original spacing and line breaks; only trailing whitespace is
            // cut.
            tag == "pre" -> listOf(ArticleBlock.Code(element.wholeText().trimEnd()))
            tag == "hr" -> listOf(ArticleBlock.Rule)
            // Tries src, then data, then the first nested source's src. Only an http or https
            // result makes an Embed.
            tag in EMBED_TAGS -> listOfNotNull(
                (element.absUrl("src").ifEmpty { element.absUrl("data") }.ifEmpty { element.selectFirst("source")?.absUrl("src").orEmpty() })
                    .takeIf(::isHttpOrHttpsUrl)?.let { ArticleBlock.Embed(it) },
            )
            tag == "figcaption" || tag == "caption" -> listOfNotNull(inline(element)?.let { ArticleBlock.Caption(it, alignOf(element)) })
            // select finds every descendant tr, including those under thead or tbody. A blank cell
            // keeps an empty run so later cells stay in their columns. A row counts as a header
            // only when all of its cells are th.
            tag == "table" -> listOf(
                ArticleBlock.Table(
                    element.select("tr").map { row ->
                        val cells = row.children().filter { it.normalName() == "td" || it.normalName() == "th" }
                        TableRow(cells.map { inline(it) ?: ArticleInline(AnnotatedString("")) }, header = cells.all { it.normalName() == "th" })
                    },
                ),
            )
            tag == "figure" -> listOf(ArticleBlock.Figure(blocksOf(element, depth)))
            // Each dt pairs with the element right after it when that is a dd, and otherwise gets
            // an empty description. A blank dt is skipped.
            tag == "dl" -> element.children().filter { it.normalName() == "dt" }.mapNotNull { term ->
                val description = term.nextElementSibling()?.takeIf { it.normalName() == "dd" }
                inline(term)?.let { ArticleBlock.Definition(it, description?.let(::inline) ?: ArticleInline(AnnotatedString(""))) }
            }
            else -> blocksOf(element, depth)
        }
    }

    // absUrl resolves against the document's base URI; when that yields no http or https URL the
    // picture is dropped. A blank alt becomes null.
    private fun picture(image: Element, link: String? = null): ArticleBlock.Picture? =
        image.absUrl("src").takeIf(::isHttpOrHttpsUrl)?.let { ArticleBlock.Picture(it, image.attr("alt").ifBlank { null }, link) }

    // The align attribute wins over an inline style. style="text-align: center" gives Center,
    // "right" gives End, and "left" or anything unknown gives null, the default.
    private fun alignOf(element: Element): TextAlign? {
        val align = element.attr("align").ifEmpty { Regex("text-align\\s*:\\s*(\\w+)").find(element.attr("style"))?.groupValues?.get(1).orEmpty() }
        return when (align.lowercase()) {
            "center" -> TextAlign.Center
            "right" -> TextAlign.End
            "justify" -> TextAlign.Justify
            else -> null
        }
    }

    /** Whether the text built so far ends in whitespace, so the next run drops its leading space. */
    private var atBreak = true

    private fun inline(element: Element): ArticleInline? = inline(element.childNodes())

    /** The styled text of [nodes] with whitespace collapsed, or null when it is blank. */
    private fun inline(nodes: List<Node>): ArticleInline? {
        // Reset so every run starts with its leading whitespace trimmed.
        atBreak = true
        val text = buildAnnotatedString { nodes.forEach { appendInline(it) } }
        // Runs were trimmed only at the front, so both ends are cut here; subSequence keeps the
        // spans inside the kept range.
        val start = text.indexOfFirst { !it.isWhitespace() }
        if (start < 0) return null
        return ArticleInline(text.subSequence(start, text.indexOfLast { !it.isWhitespace() } + 1))
    }

    private fun AnnotatedString.Builder.appendInline(node: Node) {
        if (node is TextNode) {
            // Collapsed runs meet here: one space between them, none after a line break.
            val text = if (atBreak) node.text().trimStart() else node.text()
            append(text)
            // An empty text node leaves atBreak as it was, so it cannot undo a pending trim.
            if (text.isNotEmpty()) atBreak = text.last().isWhitespace()
            return
        }
        if (node !is Element || node.normalName() in SKIPPED_TAGS) return
        // Recursing through appendInline lets styles stack, as in bold inside a link.
        val children = { node.childNodes().forEach { appendInline(it) } }
        when (node.normalName()) {
            "br" -> {
                // Setting atBreak makes the next run drop its leading space, so a line never
                // starts with a space.
                append('\n')
                atBreak = true
            }
            "a" -> {
                // When absUrl is empty the raw href is tried. Anything still not http or https
                // renders as plain text without a link.
                val url = node.absUrl("href").ifEmpty { node.attr("href") }
                if (isHttpOrHttpsUrl(url)) {
                    val style = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                    // Clicking hands the URL to BrowserOpener. The URL is also the annotation's
                    // tag, which LinkText relies on.
                    withLink(LinkAnnotation.Clickable(url, style) { BrowserOpener.open(url) }) { children() }
                } else {
                    children()
                }
            }
            "b", "strong" -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { children() }
            "i", "em", "cite", "var" -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { children() }
            "u", "ins" -> withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { children() }
            "s", "del", "strike" -> withStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) { children() }
            "code", "kbd" -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) { children() }
            else -> children()
        }
    }
}
