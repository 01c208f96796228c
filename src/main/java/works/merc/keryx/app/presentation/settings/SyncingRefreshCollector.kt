package works.merc.keryx.app.presentation.settings

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.core.Log

/**
 * Mirrors the syncing flag and refreshes the "last synced" timestamp whenever syncing stops.
 * Refresh failures other than cancellation are logged and ignored.
 */
internal class SyncingRefreshCollector(
    private val controller: CloudSyncController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Published before the refresh, so observers see syncing end even if refresh fails.
        controller._syncing.value = value
        if (!value) {
            try {
                controller.refreshLastSyncedAt()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the collector isn't logged and swallowed as a failure.
                throw e
            } catch (e: Throwable) {
                Log.warn("CloudSyncController", "Failed to refresh last-synced time", e)
            }
        }
    }
}
