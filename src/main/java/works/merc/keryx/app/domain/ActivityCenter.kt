package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** What the app is busy with, for the busy indicators: running feed refreshes, syncs and refresh cycles. */
class ActivityCenter {
    private val _activity = MutableStateFlow(ActivitySnapshot())
    val activity: StateFlow<ActivitySnapshot> = _activity.asStateFlow()

    /** Runs [block] counted as a running sync. */
    suspend fun <T> syncing(block: suspend () -> T): T {
        _activity.update { it.copy(syncCount = it.syncCount + 1) }
        try {
            return block()
        } finally {
            _activity.update { it.copy(syncCount = it.syncCount - 1) }
        }
    }
}
