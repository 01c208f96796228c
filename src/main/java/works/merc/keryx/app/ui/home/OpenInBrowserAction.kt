/*
 * Binds one article to the open-in-browser callback, so the result can serve as a handler that
 * takes no arguments.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.domain.ArticleListRow

internal class OpenInBrowserAction(private val onOpenArticleInBrowser: (ArticleListRow) -> Unit, private val article: ArticleListRow) : () -> Unit {
    override fun invoke() = onOpenArticleInBrowser(article)
}
