package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Counts the background work in flight (feed refreshes, syncs, refresh cycles) into one
 * [ActivitySnapshot] that the refresh and sync indicators observe. Each wrapper counts its block
 * while it runs, also when it fails or is cancelled.
 */
class ActivityCenter {
    private val _activity = MutableStateFlow(ActivitySnapshot())
    val activity: StateFlow<ActivitySnapshot> = _activity.asStateFlow()

    suspend fun <T> feedRefreshing(block: suspend () -> T): T =
        counted({ copy(feedRefreshCount = feedRefreshCount + it) }, block)

    suspend fun <T> syncing(block: suspend () -> T): T =
        counted({ copy(syncCount = syncCount + it) }, block)

    suspend fun <T> refreshCycle(block: suspend () -> T): T =
        counted({ copy(refreshCycleCount = refreshCycleCount + it) }, block)

    private suspend fun <T> counted(add: ActivitySnapshot.(Int) -> ActivitySnapshot, block: suspend () -> T): T {
        _activity.update { it.add(1) }
        try {
            return block()
        } finally {
            _activity.update { it.add(-1) }
        }
    }
}
