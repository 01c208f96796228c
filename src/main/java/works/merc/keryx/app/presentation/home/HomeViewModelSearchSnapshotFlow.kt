/*
 * Turns each emitted query and filter pair into a search snapshot, running the search through the
 * given view model when collected.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.core.ArticleFilter

class HomeViewModelSearchSnapshotFlow(private val upstream: Flow<Pair<String, ArticleFilter>>, private val model: HomeViewModel) : Flow<SearchSnapshot> {
	override suspend fun collect(collector: FlowCollector<SearchSnapshot>) {
		upstream.collect(SearchSnapshotCollector(collector, model))
	}
}
