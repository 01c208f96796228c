package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleSearchResult

/**
 * True when the rows currently shown (search results or the article list)
 * contain read rows that can be hidden, ignoring the selected article.
 */
internal fun canHideRead(
	isUnreadOnly: Boolean,
	isFromSearchList: Boolean,
	newArticles: List<ArticleListRow>,
	sortedResults: List<ArticleSearchResult>,
	selectedArticle: Articles?,
): Boolean {
	// Outside the Unread list this is always false, whatever the article list holds.
	if (!isUnreadOnly) return false
	// Only the list the article came from is checked; the selected article's id is passed so it is
	// ignored.
	val rows = if (isFromSearchList) sortedResults.map { it.article } else newArticles
	return hasHideableRead(rows, selectedArticle?.id)
}
