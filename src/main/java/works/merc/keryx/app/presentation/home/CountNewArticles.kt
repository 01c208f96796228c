/*
 * Counts tracked unseen rows beyond the visible range toward the fresh end, leaving the scan
 * itself to freshSideUnseenCount.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

/**
 * Number of tracked unseen articles on the fresh side of the visible range.
 * Zero when hidden or when nothing is tracked.
 */
internal suspend fun countNewArticles(
    tracking: NewArticleTracking,
    list: List<ArticleListRow>,
    hidden: Boolean,
    range: VisibleRange?,
    sideVisible: Boolean,
): Int =
    when {
        // Hidden takes priority, and the empty check skips scanning the list entirely.
        hidden || tracking.unseenIds.isEmpty() -> 0
        else -> freshSideUnseenCount(list, tracking.unseenIds, range, sideVisible)
    }
