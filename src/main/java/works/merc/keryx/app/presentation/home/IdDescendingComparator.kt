/*
 * Extends a base row ordering so that ties fall back to id in descending order.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

internal fun IdDescendingComparator(base: Comparator<ArticleListRow>) = Comparator<ArticleListRow> { a, b ->
	val r1 = base.compare(a, b)
	if (r1 != 0) {
		r1
	} else {
		compareValues(b.id, a.id)
	}
}
