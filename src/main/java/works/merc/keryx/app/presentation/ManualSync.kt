package works.merc.keryx.app.presentation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import works.merc.keryx.app.core.CloudStorageType

/**
 * The manual "sync now" port that Home uses: whether a sync may start, whether the last one
 * failed on authorization, which cloud store is connected, and the start and end of each
 * manual sync. Implemented by the cloud-sync controller.
 */
interface ManualSync {
    val canSyncNow: StateFlow<Boolean>
    val lastSyncAuthFailed: StateFlow<Boolean>
    val connectedType: StateFlow<CloudStorageType?>

    /** One [ManualSyncEdge] when a manual sync starts and one when it ends. */
    val manualSyncEdges: Flow<ManualSyncEdge>

    /** Starts a sync when [canSyncNow] allows it. */
    fun syncNow()
}

/** A manual sync starting or ending. */
enum class ManualSyncEdge { Started, Finished }
