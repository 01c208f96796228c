/*
 * True only when search is active and the query has characters.
 */
package works.merc.keryx.app.presentation.home

internal class SearchActiveCondition {
  operator fun invoke(searchActive: Boolean, query: String): Boolean =
    searchActive && query.isNotEmpty()
}
