/*
 * Orders rows newest published first; a null published_at counts as 0L and sorts last.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

internal val PublishedDescendingComparator = Comparator<ArticleListRow> { a, b ->
	compareValues(b.published_at ?: 0L, a.published_at ?: 0L)
}
