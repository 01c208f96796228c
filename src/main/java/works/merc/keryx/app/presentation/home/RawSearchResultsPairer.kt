/*
 * Holds the four-input combine transform, so downstream gets a fresh query-filter pair whenever
 * any of the four sources emits.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter

/**
 * The body of `rawSearchResults`'s combine transform: pair the search query
 * with its filter. The two trailing values are ignored.
 */
internal class RawSearchResultsPairer {
    suspend operator fun invoke(
        query: String,
        filter: ArticleFilter,
        extraA: Int,
        extraB: Int,
    ): Pair<String, ArticleFilter> = query to filter
}
