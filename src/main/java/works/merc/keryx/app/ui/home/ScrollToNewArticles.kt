/*
 * Scrolls the list to where new articles appear: the first row when newestFirst is true, otherwise
 * the last row.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import works.merc.keryx.app.domain.ArticleListRow

internal suspend fun scrollToNewArticles(listState: LazyListState, articles: List<ArticleListRow>, newestFirst: State<Boolean>) {
    // An empty list has a lastIndex of -1, which is coerced to 0, so the scroll target is never
    // negative.
    val target = if (newestFirst.value) 0 else articles.lastIndex.coerceAtLeast(0)
    listState.scrollToItem(target)
}
