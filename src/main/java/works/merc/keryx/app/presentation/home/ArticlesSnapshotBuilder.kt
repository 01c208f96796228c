/*
 * Merges the loaded rows, the narrowing flags and the pinned-row lookups into one snapshot stamped
 * with the filter and narrowing that produced it.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.domain.ArticleListRow

/**
 * The body of `articlesSnapshot`'s combine transform: resolve which pinned
 * rows still show, then stamp the result with the [ListScope] it was loaded
 * under.
 */
internal class ArticlesSnapshotBuilder {
    suspend operator fun invoke(
        filterAndRows: Pair<ArticleFilter, List<ArticleListRow>>,
        narrowing: ListNarrowing,
        keepPinned: Boolean,
        byId: Map<String, ArticleListRow>,
        otherById: Map<String, ArticleListRow>,
    ): ScopedRows<ArticleListRow> {
        val (filter, rows) = filterAndRows
        // Argument order matters: unreadOnly comes second, and starredOnly goes last, after both
        // id maps.
        val resolved = resolvePinnedArticles(
            rows,
            narrowing.unreadOnly,
            keepPinned,
            byId,
            otherById,
            narrowing.starredOnly,
        )
        // Keeping the originating scope with the rows lets consumers tell which filter and
        // narrowing a row set belongs to.
        return ScopedRows(resolved, ListScope(filter, narrowing))
    }
}
