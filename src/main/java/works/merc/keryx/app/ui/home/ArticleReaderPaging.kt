package works.merc.keryx.app.ui.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleReaderRow

/**
 * What the reader carousel pages through: the [pages], the loaded [contents] by article id, how
 * to ask for a page's content, and what to do when a page becomes the current one.
 */
class ArticleReaderPaging(
    val pages: List<ArticleListRow>,
    val contents: Map<String, ArticleReaderRow>,
    val requestContent: (String) -> Unit,
    val onPageSettled: (ArticleListRow) -> Unit,
)

/**
 * Keeps [pagerState] on the selected article: a selection made elsewhere moves the pager there,
 * and a page the swipe settles on that is not the selection is handed to [onPageSettled].
 */
@Composable
internal fun ArticleReaderPagerSync(
    pagerState: PagerState,
    pages: List<ArticleListRow>,
    currentId: String?,
    swipeController: ArticleSwipeController,
    onPageSettled: ((ArticleListRow) -> Unit)?,
) {
    LaunchedEffect(pagerState, pages, currentId) {
        val index = pages.indexOfFirst { it.id == currentId }
        if (index >= 0 && index != pagerState.currentPage) {
            pagerState.scrollToPage(index)
            swipeController.snapToRest()
        }
    }
    val latestPages by rememberUpdatedState(pages)
    val latestId by rememberUpdatedState(currentId)
    val latestOnPageSettled by rememberUpdatedState(onPageSettled)
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect { page ->
            val row = latestPages.getOrNull(page) ?: return@collect
            if (latestId != null && row.id != latestId) latestOnPageSettled?.invoke(row)
        }
    }
}
