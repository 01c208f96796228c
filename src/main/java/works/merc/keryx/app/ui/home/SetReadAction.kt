/*
 * Binds one article to the read-state callback, leaving only the new read flag to be supplied at
 * each call.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.domain.ArticleListRow

internal class SetReadAction(private val onSetRead: (ArticleListRow, Boolean) -> Unit, private val article: ArticleListRow) : (Boolean) -> Unit {
    override fun invoke(isRead: Boolean) = onSetRead(article, isRead)
}
