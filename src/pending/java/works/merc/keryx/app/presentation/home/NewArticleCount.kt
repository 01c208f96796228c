package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

/** Number of unseen articles on the fresh side of the visible range, or 0 while counting is paused. */
private fun newArticleCount(
	tracking: NewArticleTracking,
	list: List<ArticleListRow>,
	countingPaused: Boolean,
	range: VisibleRange,
	freshAtEnd: Boolean,
): Int =
	if (!countingPaused && tracking.unseenIds.isNotEmpty()) {
		freshSideUnseenCount(list, tracking.unseenIds, range, freshAtEnd)
	} else {
		// Paused counting or an empty unseen set both give 0 without scanning the list.
		0
	}
