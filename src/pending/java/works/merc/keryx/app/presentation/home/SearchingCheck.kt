/*
 * Reports true when the debounced query yields search terms and either it or the filter differs
 * from the snapshot's.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.searchTerms

internal class SearchingCheck {
  operator fun invoke(debouncedQuery: String, filter: ArticleFilter, snapshot: SearchSnapshot): Boolean =
    searchTerms(debouncedQuery).isNotEmpty() && (debouncedQuery != snapshot.query || filter != snapshot.filter)
}
