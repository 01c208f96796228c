package works.merc.keryx.app.domain

import works.merc.keryx.app.data.local.db.FeedsQueries

private const val REFRESH_FETCH_CONCURRENCY = 6

/**
 * Writes the new sort order for every feed whose position changed, skipping [feedId] itself;
 * returns the new index of [feedId] (0 if absent).
 */
private fun applyReorderUpdates(
    newOrder: List<String>,
    previousSortOrderOf: Map<String, Long>,
    feedId: String,
    now: Long,
    feedsQueries: FeedsQueries,
    onFeedId: (Int) -> Unit = {},
): Long {
    var expected = 0L
    // Example: previous {a:0, b:1, c:2}, new [b, a, c], feedId a: only b is updated, and 1 is
    // returned.
    newOrder.forEachIndexed { index, id ->
        if (id == feedId) {
            expected = index.toLong()
            onFeedId(index)
        } else if (previousSortOrderOf[id] != index.toLong()) {
            feedsQueries.updateSortOrder(index.toLong(), now, now, id)
        }
    }
    return expected
}
