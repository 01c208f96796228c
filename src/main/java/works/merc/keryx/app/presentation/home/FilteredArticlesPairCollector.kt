/*
 * Collector adapter that tags every list it receives with a fixed filter and forwards the
 * resulting pair to the wrapped downstream collector.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.domain.ArticleListRow

internal class FilteredArticlesPairCollector(
	private val collector: FlowCollector<Pair<ArticleFilter, List<ArticleListRow>>>,
	private val filter: ArticleFilter,
) : FlowCollector<List<ArticleListRow>> {
	override suspend fun emit(value: List<ArticleListRow>) = collector.emit(filter to value)
}
