/*
 * Renders one row of a lazy article list for a given index. It reads the row from a fixed snapshot
 * of lists and maps supplied at construction, then works out the row's search-highlighted title,
 * feed name, favicon and selection state. It binds each list-level callback to this article, and
 * hands the result to ArticleRow.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.SpanStyle
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.presentation.home.ArticleSwipeAction

/**
 * Content of one lazy-list item in the article list: resolves the row's feed data and search
 * highlighting, remembers the per-row callbacks and renders an [ArticleRow].
 */
internal class ArticleListItemContent(
    private val items: List<ArticleListRow>,
    private val titleMarkedById: Map<String, String>?,
    private val searchHighlight: SpanStyle,
    private val feedTitles: Map<String, String>,
    private val feedFavicons: Map<String, String>,
    private val selectedId: String?,
    private val rowMetrics: ArticleRowMetrics,
    private val onShareArticle: ((ArticleListRow) -> Unit)?,
    private val returnRipplePulse: Int,
    private val focused: Boolean,
    private val onSelectArticle: (ArticleListRow) -> Unit,
    private val onSetRead: (ArticleListRow, Boolean) -> Unit,
    private val onSetStarred: (ArticleListRow, Boolean) -> Unit,
    private val onCopyArticleUrl: (ArticleListRow) -> Unit,
    private val onOpenArticleInBrowser: (ArticleListRow) -> Unit,
    private val swipeLockout: VerticalGestureLockout,
    private val onSwipeArticle: (ArticleListRow, ArticleSwipeAction) -> Unit,
    private val onActivated: () -> Unit,
    private val rowStrings: ArticleRowStrings,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or this lookup throws.
        val article = items[index]
        // Null when no search map is supplied or the article has no entry; annotated then stays
        // null and ArticleRow receives no highlighted title.
        val marked = titleMarkedById?.get(article.id)
        // Search-marked title; a blank marked text falls back to the plain title.
        val annotated = remember(article.title, marked, searchHighlight) {
            // Keyed on title, marked text and style, so the annotated string is rebuilt only when
            // one of them changes.
            marked?.let { markedToAnnotatedString(it.ifBlank { article.title }, searchHighlight) }
        }
        // An unknown feed id yields an empty feed title, while the favicon URL stays null.
        val feedTitle = feedTitles[article.feed_id].orEmpty()
        val feedFaviconUrl = feedFavicons[article.feed_id]
        // Since article.id is a non-null String, a null selectedId selects no row.
        val rowSelected = article.id == selectedId
        // Each callback is remembered with the article as a key, so ArticleRow gets stable lambdas
        // until the row changes. The toggles send the negated current flag: an unread article
        // gives onSetRead(article, true).
        ArticleRow(
            article = article,
            feedTitle = feedTitle,
            feedFavicon = feedFaviconUrl,
            selected = rowSelected,
            focused = focused,
            rowHeight = rowMetrics.rowHeight,
            faviconSize = rowMetrics.faviconSize,
            onClick = remember(onSelectArticle, article) { SelectArticleAction(onSelectArticle, article) },
            onSetRead = remember(onSetRead, article) { SetReadAction(onSetRead, article) },
            onSetStarred = remember(onSetStarred, article) { SetStarredAction(onSetStarred, article) },
            onCopyUrl = remember(onCopyArticleUrl, article) { CopyArticleUrlAction(onCopyArticleUrl, article) },
            onOpenInBrowser = remember(onOpenArticleInBrowser, article) { OpenInBrowserAction(onOpenArticleInBrowser, article) },
            swipeLockout = swipeLockout,
            onSwipeAction = remember(onSwipeArticle, article) { SwipeArticleAction(onSwipeArticle, article) },
            onShare = onShareArticle?.let { share -> remember(share, article) { ShareArticleAction(share, article) } },
            onActivate = onActivated,
            titleOverride = annotated,
            strings = rowStrings,
            ripplePulse = ripplePulseFor(article.id, selectedId, returnRipplePulse),
        )
    }
}
