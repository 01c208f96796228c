package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.searchTerms

/**
 * Whether a search is still pending: the query has terms and the [SearchSnapshot] does not yet
 * match the current query and filter.
 */
fun isSearching(query: String, filter: ArticleFilter, snapshot: SearchSnapshot): Boolean =
    searchTerms(query).isNotEmpty() && (query != snapshot.query || filter != snapshot.filter)
