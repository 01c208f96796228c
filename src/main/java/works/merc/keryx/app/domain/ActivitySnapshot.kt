/*
 * Counts in-progress feed refreshes, syncs and refresh cycles, and derives busy flags from them,
 * each true when its count is above zero.
 */
package works.merc.keryx.app.domain

data class ActivitySnapshot(
    val feedRefreshCount: Int = 0,
    val syncCount: Int = 0,
    val refreshCycleCount: Int = 0,
) {
    val feedRefreshing: Boolean get() = feedRefreshCount > 0
    val syncing: Boolean get() = syncCount > 0
    val refreshCycleRunning: Boolean get() = refreshCycleCount > 0
    /**
     * Example: with cycle 1, sync 1 and feed 0 the indicator is hidden, while feed 1 shows it
     * whatever the other counts are.
     */
    val refreshIndicatorShown: Boolean
        get() = feedRefreshing || (refreshCycleRunning && !syncing)
    val idle: Boolean
        get() = !feedRefreshing && !syncing && !refreshCycleRunning
}
