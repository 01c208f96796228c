/*
 * The Compose fallback reader: shows reader HTML as native text, pictures and tables where no web
 * view can. The document is read into ArticleBlocks once per HTML and theme, and the active view
 * lends its scroll state to the home screen's FallbackReaderScrollHost for keyboard scrolling.
 */
package works.merc.keryx.app.ui.article

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.platform.BrowserOpener
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.article_embed_open
import works.merc.keryx.app.resources.article_reader_simple_notice

/**
 * Shows [html] as Compose content. Only an [active] view takes keyboard scrolling. An article
 * page (one with a heading) opens with a notice that this is the simple view.
 */
@Composable
fun ArticleContentView(html: String, modifier: Modifier, active: Boolean) {
    // Read here so it can key the parse: link colours are baked into the parsed AnnotatedStrings,
    // so a theme change must parse the HTML again.
    val linkColor = MaterialTheme.colorScheme.primary
    // Parsing runs ksoup over the whole document, so it is redone only when the HTML or link
    // colour changes; other recompositions reuse the blocks.
    val blocks = remember(html, linkColor) { parseArticleBlocks(html, linkColor) }
    val scrollState = rememberScrollState()
    val host = LocalFallbackReaderScrollHost.current
    // bodyLarge is the paragraph style, so one Line step of keyboard scrolling moves by one
    // paragraph line in pixels.
    val lineHeightPx = with(LocalDensity.current) { MaterialTheme.typography.bodyLarge.lineHeight.toPx() }
    // Only the active view attaches. When active turns false the effect leaves composition and
    // onDispose detaches. detach checks identity, so an old view's dispose cannot unhook a newer
    // view that attached first.
    if (active && host != null) {
        DisposableEffect(host, scrollState, lineHeightPx) {
            host.attach(scrollState, lineHeightPx)
            onDispose { host.detach(scrollState) }
        }
    }
    // onSizeChanged sits before verticalScroll, so it sees the visible viewport height, not the
    // full content height; the host uses that for Page steps. Only the active view reports, so a
    // hidden view never overwrites the host's viewport. The padding comes after the scroll, so it
    // scrolls with the content.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.surface)
            .onSizeChanged { if (active) host?.viewportChanged(it.height) }
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only top-level blocks are checked: a heading nested inside a quote, list item or figure
        // does not bring up the notice.
        if (blocks.any { it is ArticleBlock.Heading }) {
            Text(
                stringResource(Res.string.article_reader_simple_notice),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        blocks.forEach { ArticleBlockView(it) }
    }
}

/**
 * Renders one block by kind. Quotes, list items and figures recurse through BlockColumn, so
 * nesting depth in the HTML becomes nesting of Columns here.
 */
@Composable
private fun ArticleBlockView(block: ArticleBlock) {
    val typography = MaterialTheme.typography
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    when (block) {
        is ArticleBlock.Heading -> LinkText(
            block.text.text,
            style = when (block.level) {
                // Heading levels map down the type scale: h1 is headlineSmall, h2 titleLarge, h3
                // titleMedium, and h4 to h6 all share titleSmall.
                1 -> typography.headlineSmall
                2 -> typography.titleLarge
                3 -> typography.titleMedium
                else -> typography.titleSmall
            },
            textAlign = block.align,
        )
        is ArticleBlock.Paragraph -> LinkText(
            block.text.text,
            style = typography.bodyLarge,
            color = if (block.muted) muted else MaterialTheme.colorScheme.onSurface,
            textAlign = block.align,
        )
        is ArticleBlock.Picture -> AsyncImage(
            model = block.src,
            contentDescription = block.alt,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (block.link != null) Modifier.clickable { BrowserOpener.open(block.link) } else Modifier),
        )
        is ArticleBlock.Quote -> {
            // Read outside drawBehind because that lambda is not composable and cannot read the
            // theme.
            val bar = MaterialTheme.colorScheme.outlineVariant
            // The bar is drawn before the padding is applied, so it spans the whole quote height
            // at the left edge, and the 12dp start padding keeps the text clear of the 3dp bar.
            BlockColumn(
                block.children,
                Modifier.drawBehind { drawRect(bar, size = Size(3.dp.toPx(), size.height)) }.padding(start = 12.dp),
            )
        }
        is ArticleBlock.Bullets -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Ordered markers count from block.start: with start 3 the items read "3.", "4.",
            // "5.". The fixed 28dp marker column lines up every item's text.
            block.items.forEachIndexed { index, item ->
                Row {
                    Text(
                        if (block.ordered) "${block.start + index}." else "•",
                        style = typography.bodyLarge,
                        modifier = Modifier.width(28.dp),
                    )
                    // Each list item is itself a list of blocks, so paragraphs and nested lists
                    // inside an li render under its marker.
                    BlockColumn(item, Modifier)
                }
            }
        }
        is ArticleBlock.Code -> Text(
            block.text,
            style = typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            softWrap = false,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .horizontalScroll(rememberScrollState())
                .padding(8.dp),
        )
        // Rule is an object, so it is matched by equality instead of `is`.
        ArticleBlock.Rule -> HorizontalDivider()
        is ArticleBlock.Embed -> TextButton(onClick = { BrowserOpener.open(block.url) }) {
            // Embeds are not played inline; the button hands the http or https URL to the browser.
            Text(stringResource(Res.string.article_embed_open))
        }
        is ArticleBlock.Caption -> LinkText(block.text.text, style = typography.bodySmall, color = muted, textAlign = block.align)
        is ArticleBlock.Table -> Column(Modifier.horizontalScroll(rememberScrollState())) {
            // Every cell is a fixed 160dp wide, so columns line up across rows, and the whole
            // table scrolls sideways when it is wider than the screen.
            block.rows.forEach { row ->
                Row {
                    // A header row bolds every one of its cells.
                    val style = if (row.header) typography.bodyMedium.copy(fontWeight = FontWeight.Bold) else typography.bodyMedium
                    row.cells.forEach { cell -> LinkText(cell.text, style = style, modifier = Modifier.width(160.dp).padding(4.dp)) }
                }
            }
        }
        is ArticleBlock.Figure -> BlockColumn(block.children, Modifier)
        is ArticleBlock.Definition -> Column {
            // The term is bolded by merging onto bodyLarge, and the description is indented 16dp
            // under it.
            LinkText(block.term.text, style = typography.bodyLarge.merge(TextStyle(fontWeight = FontWeight.Bold)))
            LinkText(block.description.text, style = typography.bodyLarge, modifier = Modifier.padding(start = 16.dp))
        }
    }
}

@Composable
private fun BlockColumn(blocks: List<ArticleBlock>, modifier: Modifier) {
    // Nested blocks use 8dp spacing, tighter than the 12dp between top-level blocks.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { ArticleBlockView(it) }
    }
}
