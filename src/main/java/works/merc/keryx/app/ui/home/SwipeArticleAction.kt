/*
 * Binds one article to the swipe callback, leaving only the ArticleSwipeAction to be supplied at
 * each call, so every row forwards swipes for its own article.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.presentation.home.ArticleSwipeAction

internal class SwipeArticleAction(private val onSwipeArticle: (ArticleListRow, ArticleSwipeAction) -> Unit, private val article: ArticleListRow) : (ArticleSwipeAction) -> Unit {
    override fun invoke(action: ArticleSwipeAction) = onSwipeArticle(article, action)
}
