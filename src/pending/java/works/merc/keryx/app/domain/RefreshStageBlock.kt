/*
 * Wraps the refresh so it can be passed as a step body.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.data.local.db.Feeds

/** Refresh the target feeds, then notify. */
private suspend fun RefreshCycleRunner.refreshStageBlock(
    targets: () -> List<Feeds>,
    trigger: SyncTrigger,
    cycle: RefreshCycleRunner.Cycle,
) {
    // targets() is evaluated only here, when the step actually runs.
    refreshAndNotify(targets(), trigger, cycle)
}
