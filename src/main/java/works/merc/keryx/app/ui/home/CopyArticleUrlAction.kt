/*
 * Binds one article to the copy-URL callback, so the result can serve as a handler that takes no
 * arguments.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.domain.ArticleListRow

private class CopyArticleUrlAction(private val onCopyArticleUrl: (ArticleListRow) -> Unit, private val article: ArticleListRow) : () -> Unit {
    override fun invoke() = onCopyArticleUrl(article)
}
