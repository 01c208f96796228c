/*
 * Extends a base row ordering so that ties fall back to created_at, newest first.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

internal fun CreatedAtDescendingComparator(base: Comparator<ArticleListRow>) = Comparator<ArticleListRow> { a, b ->
	val r1 = base.compare(a, b)
	if (r1 != 0) {
		r1
	} else {
		compareValues(b.created_at, a.created_at)
	}
}
