/*
 * Binds one article row to the open-in-browser callback, so calling invoke later forwards that
 * stored row.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.domain.ArticleListRow

private class OpenArticleInBrowserAction(
    private val onOpenArticleInBrowser: (ArticleListRow) -> Unit,
    private val article: ArticleListRow
) {
    operator fun invoke() { onOpenArticleInBrowser(article) }
}
