/*
 * Flow wrapper that pairs each list emitted upstream with a fixed filter; collection is delegated
 * upstream through FilteredArticlesPairCollector, so pairs arrive in emission order.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.domain.ArticleListRow

internal class FilteredArticlesPairFlow(
	private val flow: Flow<List<ArticleListRow>>,
	private val filter: ArticleFilter,
) : Flow<Pair<ArticleFilter, List<ArticleListRow>>> {
	override suspend fun collect(collector: FlowCollector<Pair<ArticleFilter, List<ArticleListRow>>>) {
		flow.collect(FilteredArticlesPairCollector(collector, filter))
	}
}
