/*
 * Recomputes new-article tracking for a fresh list by asking the repository which candidate ids
 * were inserted after the tracked row id.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.update

import works.merc.keryx.app.domain.ArticleListRow

private fun HomeViewModel.updateNewArticleTracking(newArticles: List<ArticleListRow>) {
	val newIds = HashSet<String>(newArticles.size)
	newArticles.forEach { newIds.add(it.id) }
	val tracking = _newArticleTracking.value
	val diffCandidates = tracking.candidatesIn(newIds)
	val newTrackedIds =
		if (diffCandidates.isEmpty()) {
			// With no candidates, the repository query is skipped.
			emptySet()
		} else {
			articleRepository.articleIdsInsertedAfter(tracking.insertedAfterRowId, diffCandidates)
		}
	_newArticleTracking.update { current ->
		current.withList(newIds, newTrackedIds)
	}
}
