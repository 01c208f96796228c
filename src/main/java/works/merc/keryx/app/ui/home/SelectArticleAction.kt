/*
 * Binds one article to the selection callback, so the result can serve as a handler that takes no
 * arguments.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.domain.ArticleListRow

internal class SelectArticleAction(private val onSelectArticle: (ArticleListRow) -> Unit, private val article: ArticleListRow) : () -> Unit {
    override fun invoke() = onSelectArticle(article)
}
