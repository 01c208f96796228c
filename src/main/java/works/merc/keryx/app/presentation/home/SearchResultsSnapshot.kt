/*
 * Resolves pinned rows in the snapshot's results, then pairs them with a scope for the list.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleSearchResult

/**
 * The snapshot's search results with pinned rows resolved, scoped to the snapshot's filter
 * and the current list narrowing.
 */
internal suspend fun searchResultsSnapshot(
    snapshot: SearchSnapshot,
    narrowing: ListNarrowing,
    pinnedRows: Map<String, ArticleListRow>,
    fallbackRows: Map<String, ArticleListRow>,
): ScopedSearchResults {
    // The unread and starred flags sit in separate argument positions, so keep this order when
    // editing.
    val results: List<ArticleSearchResult> =
        resolvePinnedSearchResults(
            snapshot.results,
            narrowing.unreadOnly,
            pinnedRows,
            fallbackRows,
            narrowing.starredOnly,
        )
    // The scope uses the snapshot's filter rather than a current one, so it matches the filter
    // that produced these results.
    return ScopedSearchResults(results, ListScope(snapshot.filter, narrowing))
}
