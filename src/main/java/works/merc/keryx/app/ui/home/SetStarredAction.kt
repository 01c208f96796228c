/*
 * Binds one article to the star callback, leaving only the new starred flag to be supplied at each
 * call.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.domain.ArticleListRow

internal class SetStarredAction(private val onSetStarred: (ArticleListRow, Boolean) -> Unit, private val article: ArticleListRow) : (Boolean) -> Unit {
    override fun invoke(isStarred: Boolean) = onSetStarred(article, isStarred)
}
