package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter

/**
 * Pairs the search query with the filter; the two counters only re-trigger the search.
 */
private fun rawSearchResults(
	query: String,
	filter: ArticleFilter,
	searchRefreshTrigger: Int,
	articleChangeSignal: Int,
): Pair<String, ArticleFilter> = query to filter
