/*
 * Runs the sync body and reports its result through a shared holder.
 */
package works.merc.keryx.app.domain

import kotlin.jvm.internal.Ref
import works.merc.keryx.app.core.Result

/** Sync with the server when the cloud session is connected and capture the result. */
private suspend fun RefreshCycleRunner.syncStageBlock(
    syncResult: Ref.ObjectRef<Result<Unit>?>,
    trigger: SyncTrigger,
) {
    // If not connected, syncResult.element is left unchanged, so the caller sees whatever it held
    // before, such as null.
    if (cloudSession.isConnected()) {
        syncResult.element = syncRepository.sync(trigger)
    }
}
