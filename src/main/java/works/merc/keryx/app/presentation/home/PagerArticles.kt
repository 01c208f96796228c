package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleSearchResult

/** The set of articles the pager iterates: search results while searching, otherwise the article list. */
internal fun pagerArticles(
	isSearching: Boolean,
	articles: List<ArticleListRow>,
	sortedResults: List<ArticleSearchResult>,
): List<ArticleListRow> = if (isSearching) sortedResults.map { it.article } else articles
