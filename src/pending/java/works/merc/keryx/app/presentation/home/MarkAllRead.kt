package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.update

import works.merc.keryx.app.core.ArticleFilter

/**
 * Marks the given ids as read and re-triggers the search when [active];
 * otherwise marks every article matching [filter] as read.
 */
private fun HomeViewModel.markAllRead(
	active: Boolean,
	idsToMark: List<String>,
	filter: ArticleFilter,
) {
	if (active) {
		articleRepository.markArticlesAsRead(idsToMark)
		// Bumping the counter re-runs the search so the marked rows show as read.
		_searchRefreshTrigger.update { it + 1 }
	} else {
		// Without an active search, every article matching the filter is marked, not just
		// idsToMark.
		articleRepository.markAllAsRead(filter)
	}
}
