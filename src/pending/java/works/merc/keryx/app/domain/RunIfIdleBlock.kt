/*
 * Runs an already-selected list of feeds through one cycle, always refreshing before syncing. The
 * stage result is wrapped as a Ran outcome.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.Deferred
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.Feeds

/**
 * Mark [cycle] claimed, hand its refresh completion to [onStarted], then
 * refresh [targets] and sync.
 */
private suspend fun RefreshCycleRunner.runIfIdleBlock(
    claimed: () -> Unit,
    onStarted: (Deferred<RefreshOutcome>) -> Unit,
    cycle: RefreshCycleRunner.Cycle,
    trigger: SyncTrigger,
    targets: List<Feeds>,
): RefreshCycleRunner.CycleOutcome.Ran {
    // Called first, before either stage starts.
    claimed()
    // The caller receives refreshEnded before any stage runs, so it can wait on the refresh
    // outcome without waiting for this function to return.
    onStarted(cycle.refreshEnded)
    // The targets lambda returns the list it was given, so the feeds are not queried again here.
    val result = runStages(
        order = RefreshCycleRunner.CycleOrder.REFRESH_THEN_SYNC,
        trigger = trigger,
        cycle = cycle,
        step = RefreshCycleRunner.runStageAsIs,
        targets = { targets },
    )
    return RefreshCycleRunner.CycleOutcome.Ran(result)
}
