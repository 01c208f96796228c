package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleSearchResult

/** Rows of a list together with the [ListScope] they were loaded under. */
data class ScopedRows<T>(val rows: List<T>, val scope: ListScope)

/** Search results together with the [ListScope] they were found under. */
data class ScopedSearchResults(val results: List<ArticleSearchResult>, val scope: ListScope)
