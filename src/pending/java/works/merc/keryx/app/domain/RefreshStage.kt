/*
 * Decides whether a cycle's feed refresh runs, and hands the refresh to the caller's step
 * function.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.Log
import works.merc.keryx.app.data.local.db.Feeds

/**
 * Refresh gated by [trigger] (an automatic refresh needs
 * [automaticRefreshAllowed]), then end the cycle's refresh whether or not
 * it ran.
 */
private suspend fun RefreshCycleRunner.refreshStage(
    step: suspend (String, suspend () -> Unit) -> Unit,
    targets: () -> List<Feeds>,
    trigger: SyncTrigger,
    cycle: RefreshCycleRunner.Cycle,
) {
    // Only AUTOMATIC triggers check the policy; every other trigger always refreshes.
    if (trigger == SyncTrigger.AUTOMATIC && !automaticRefreshAllowed()) {
        Log.info("RefreshCycleRunner", "Automatic feed refresh skipped: the OS is saving data")
    } else {
        // The name "feedRefresh" identifies this body to step, which controls how it runs.
        step("feedRefresh") { refreshStageBlock(targets, trigger, cycle) }
    }
    endRefresh(cycle)
}
