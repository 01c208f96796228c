/*
 * Reconciles new-article tracking with a freshly loaded list: tracked candidates among the loaded
 * ids are checked for re-keying, recomputed under their new keys, then narrowed to those the
 * repository reports inserted after the snapshot's row id, and the visible range and tracking
 * state are updated.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.update
import works.merc.keryx.app.domain.ArticleListRow

// region filteredArticles internals
internal class FilteredArticlesRemap(private val model: HomeViewModel) {
	/**
	 * Tags the newly inserted articles of [list], first remapping any tracked
	 * ids that were re-keyed onto other articles.
	 */
	suspend operator fun invoke(list: List<ArticleListRow>) {
		val loadedIds = list.mapTo(HashSet(list.size)) { it.id }
		val snapshot = model._newArticleTracking.value
		var candidates = snapshot.candidatesIn(loadedIds)

		val redirects = if (candidates.isEmpty()) emptyMap() else model.articleRepository.articleRekeysOnto(candidates)

		// Re-keyed ids are looked up again under their new keys.
		if (redirects.isNotEmpty()) {
			candidates = snapshot.withRemapped(redirects).candidatesIn(loadedIds)
		}
		val newIds = if (candidates.isEmpty()) {
			emptySet()
		} else {
			// With no candidates both repository queries are skipped, so redirects stay empty and
			// newIds is an empty set.
			model.articleRepository.articleIdsInsertedAfter(snapshot.insertedAfterRowId, candidates)
		}
		if (redirects.isNotEmpty()) model._visibleRange.update { range -> range?.remappedBy(redirects) }
		// Applied to the latest tracking state, not the snapshot read above.
		model._newArticleTracking.update { latest ->
			latest.withRemapped(redirects).withList(loadedIds, newIds)
		}
	}
}
// endregion
