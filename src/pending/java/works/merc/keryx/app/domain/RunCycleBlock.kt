package works.merc.keryx.app.domain

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.Result

/**
 * Run one refresh + sync cycle in [order], refreshing the feeds covered by
 * [filter].
 */
private suspend fun RefreshCycleRunner.runCycleBlock(
    order: RefreshCycleRunner.CycleOrder,
    trigger: SyncTrigger,
    cycle: RefreshCycleRunner.Cycle,
    step: suspend (String, suspend () -> Unit) -> Unit,
    filter: ArticleFilter,
): Result<Unit> =
    runStages(order, trigger, cycle, step) { feedRepository.feedsCoveredBy(filter) }
