/*
 * Turns a flow of nullable article rows into a flow of their feed ids, one per upstream emission.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.domain.ArticleListRow

class HomeViewModelFeedIdFlow(private val upstream: Flow<ArticleListRow?>) : Flow<String?> {
	override suspend fun collect(collector: FlowCollector<String?>) {
		upstream.collect(FeedIdCollector(collector))
	}
}
