/*
 * Turns each query and filter pair into one snapshot carrying both inputs and their matching
 * articles.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.searchTerms

class SearchSnapshotCollector(private val downstream: FlowCollector<SearchSnapshot>, private val model: HomeViewModel) : FlowCollector<Pair<String, ArticleFilter>> {
	/**
	 * The search suspends inside emit, so the next upstream pair waits until this snapshot is
	 * emitted.
	 */
	override suspend fun emit(value: Pair<String, ArticleFilter>) {
		val (query, filter) = value
		// A query without search terms yields no results instead of hitting the repository.
		downstream.emit(SearchSnapshot(query, filter, if (searchTerms(query).isEmpty()) emptyList() else model.articleRepository.search(query, filter)))
	}
}
