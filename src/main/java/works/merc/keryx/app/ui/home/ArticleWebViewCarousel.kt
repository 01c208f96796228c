/*
 * Shows the pager's current article and its neighbours through three reusable slots, each a
 * full-size layer shifted sideways to follow the pager's scroll. Each slot works out which nearby
 * page it owns from the page index modulo the slot count. It then requests that article's content
 * and builds the reader document. It hands the document to the supplied reader composable. Only
 * the slot that holds the selected article is interactive.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleReaderRow
import works.merc.keryx.app.presentation.article.ArticleHtmlTheme

/**
 * The window of previous, current and next page is three wide, so three slots give each visible
 * page its own slot.
 */
internal const val ARTICLE_READER_SLOT_COUNT = 3

/** An article's id. */
typealias PostId = String

/** A feed's id. */
typealias FeedId = String

@Composable
internal fun ArticleWebViewCarousel(
    pagerState: PagerState,
    pages: List<ArticleListRow>,
    contents: Map<PostId, ArticleReaderRow>,
    selectedId: PostId?,
    bylineFeeds: Map<FeedId, Feeds>,
    requestContent: (PostId) -> Unit,
    widthPx: () -> Float,
    theme: ArticleHtmlTheme,
    strings: ReaderStrings,
    reader: @Composable (html: String, body: String, articleUrl: String?, interactive: Boolean) -> Unit,
) {
    repeat(ARTICLE_READER_SLOT_COUNT) { slot ->
        ArticleWebViewSlot(
            slot = slot,
            pagerState = pagerState,
            pages = pages,
            contents = contents,
            selectedId = selectedId,
            bylineFeeds = bylineFeeds,
            requestContent = requestContent,
            widthPx = widthPx,
            theme = theme,
            strings = strings,
            reader = reader,
        )
    }
}

// The page next to the current one (or the current one) that this slot renders, if any.
internal fun slotIndex(slot: Int, currentPage: Int, pageCount: Int): Int? =
    (currentPage - 1..currentPage + 1).firstOrNull { index ->
        index in 0 until pageCount && Math.floorMod(index, ARTICLE_READER_SLOT_COUNT) == slot
    }

@Composable
internal fun ArticleWebViewSlot(
    slot: Int,
    pagerState: PagerState,
    pages: List<ArticleListRow>,
    contents: Map<PostId, ArticleReaderRow>,
    selectedId: PostId?,
    bylineFeeds: Map<FeedId, Feeds>,
    requestContent: (PostId) -> Unit,
    widthPx: () -> Float,
    theme: ArticleHtmlTheme,
    strings: ReaderStrings,
    reader: @Composable (html: String, body: String, articleUrl: String?, interactive: Boolean) -> Unit,
) {
    // Example with currentPage 4 of 10: pages 3, 4 and 5 map to slots 0, 1 and 2. On page 0, slot
    // 2 would get page -1, which is out of range, so it draws nothing. A page keeps the same slot
    // while the pager moves next to it.
    val index = slotIndex(slot, pagerState.currentPage, pages.size) ?: return
    val row = pages.getOrNull(index) ?: return
    // Keyed on the article id, so content is requested each time this slot moves to a different
    // article.
    LaunchedEffect(row.id) { requestContent(row.id) }
    val content = contents[row.id]
    val (bylineFeedName, favicon) = bylineFeeds.readerByline(row.feed_id)
    // Rebuilt only when an input changes, so scrolling alone does not regenerate the HTML.
    val document = remember(theme, row, content, bylineFeedName, favicon, strings) {
        readerDocument(
            theme = theme,
            row = row,
            full = content,
            feedName = bylineFeedName,
            feedFaviconUrl = favicon,
            noTitleText = strings.noTitleText,
            noContentText = strings.noContentText,
            openInBrowserTooltip = strings.openInBrowserTooltip,
        )
    }
    // Non-selected layers get their semantics cleared, so accessibility services ignore the
    // off-screen neighbours.
    val active = row.id == selectedId
    Box(
        modifier = Modifier
            .fillMaxSize()
            .offset {
                // Example: index 5, currentPage 4, offset fraction 0.25 and width 1000 give (5 − 4
                // − 0.25) × 1000 = 750 px to the right.
                IntOffset(
                    x = ((index - pagerState.currentPage - pagerState.currentPageOffsetFraction) * widthPx())
                        .roundToInt(),
                    y = 0,
                )
            }
            .then(if (active) Modifier else Modifier.clearAndSetSemantics {}),
        contentAlignment = Alignment.TopStart,
    ) {
        reader(
            document.html,
            document.body,
            document.articleUrl,
            active,
        )
    }
}
