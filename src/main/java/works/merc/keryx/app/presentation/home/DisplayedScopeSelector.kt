/*
 * Chooses by precedence: a live search wins even when a snapshot has loaded, and the snapshot's
 * scope is used only when not searching.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

/**
 * Picks the [ListScope] of whichever row set is on screen — active search results
 * while a query is live, otherwise the loaded article snapshot, or null when
 * nothing has loaded.
 */
class DisplayedScopeSelector {
    suspend operator fun invoke(
        isSearching: Boolean,
        loaded: ScopedRows<ArticleListRow>?,
        searchScoped: ScopedSearchResults,
    ): ListScope? = when {
        isSearching -> searchScoped.scope
        // Example: isSearching false with loaded null yields null, so callers must handle having
        // no scope.
        loaded != null -> loaded.scope
        else -> null
    }
}
