/*
 * Wraps the sync body as a named step so the caller's step function controls how it runs.
 */
package works.merc.keryx.app.domain

import kotlin.jvm.internal.Ref
import works.merc.keryx.app.core.Result

/** Run the sync block as the "sync" step. */
private suspend fun RefreshCycleRunner.syncStage(
    step: suspend (String, suspend () -> Unit) -> Unit,
    syncResult: Ref.ObjectRef<Result<Unit>?>,
    trigger: SyncTrigger,
) {
    // The result comes out through syncResult because step returns Unit.
    step("sync") { syncStageBlock(syncResult, trigger) }
}
