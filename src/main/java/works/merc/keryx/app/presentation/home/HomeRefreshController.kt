/*
 * Runs the app's manual refreshes and publishes two indicator states for them: which filters have
 * a pull-to-refresh in flight, and one shared manual-refresh status. Pull-to-refresh and
 * Refresh-All both go through runCycle, which asks the runner for a cycle. They then track
 * whichever cycle is started or joined, each Deferred counted once, so the status moves to started
 * and later ends through endRefresh. The per-feed refresh skips that tracking and advances the
 * status directly around its own call. The pull map, the status flow and the tracked set are
 * shared by every trigger, so their updates interleave across launched coroutines.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.domain.ActivityCenter
import works.merc.keryx.app.domain.IdRemap
import works.merc.keryx.app.domain.RefreshCycleRunner
import works.merc.keryx.app.domain.RefreshOutcome
import works.merc.keryx.app.domain.SyncTrigger
import works.merc.keryx.app.presentation.derived

/**
 * Drives the manual-refresh surfaces: the visible reader list's pull-to-refresh, the Refresh-All
 * action, and the per-feed refresh. Pull-to-refresh and Refresh-All go through
 * [RefreshCycleRunner.runIfIdle]; the per-feed refresh goes through [RefreshCycleRunner.refreshFeed].
 *
 * Two independent indicator surfaces are owned here:
 *  - [pullRefreshingFilters] - one entry per active pull, the entry is the [ArticleFilter] the pull
 *    was started for. An entry is dropped once its pull's cycle has finished.
 *  - [manualRefreshStatus] - the manual-refresh status, advanced by all three triggers.
 *
 * Plus the refresh-cycle tracker: every tracked refresh registers its [Deferred] once, so repeated
 * triggers that land on the same cycle mark it started only once.
 *
 * Host calls [remapPulls] so an in-flight pull's filter follows an id change.
 */
internal class HomeRefreshController(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    internal val runner: RefreshCycleRunner,
    private val activityCenter: ActivityCenter,
    private val currentFilter: () -> ArticleFilter,
    internal val retrimPins: () -> Unit,
) {

    /** Monotonic counter passed along with every terminal status update; see [endRefresh]. */
    private var endCount = 0L

    // In-flight pulls keyed by a monotonic id so overlapping refreshes don't clobber each other.
    // The map value is the [ArticleFilter] the pull was started for. [pullRefreshingFilters]
    // surfaces the distinct values.
    private val pulls = MutableStateFlow<Map<Long, ArticleFilter>>(emptyMap())
    /**
     * Derived as a set, so if remapPulls maps two pulls onto the same filter, that filter is shown
     * once.
     */
    val pullRefreshingFilters: StateFlow<Set<ArticleFilter>> =
        pulls.derived { it.values.toSet() }

    // The persistent manual-refresh status. Advanced by the tracked refresh cycles below (started)
    // and by [endRefresh] (ended). Symmetric across all three triggers.
    private val _manualRefreshStatus = MutableStateFlow<ManualRefreshStatus>(ManualRefreshStatus.Idle)
    val manualRefreshStatus: StateFlow<ManualRefreshStatus> = _manualRefreshStatus.asStateFlow()

    // The refresh cycles already marked as started; cleared once the status leaves Checking.
    private val trackedRefreshes = LinkedHashSet<Deferred<RefreshOutcome>>()

    /**
     * Rewrites every in-flight pull's [ArticleFilter] through [remap]. The map is only replaced when
     * the remap actually changed something.
     */
    fun remapPulls(remap: IdRemap) {
        pulls.update { all ->
            val remapped = all.mapValues { (_, filter) -> remap.filter(filter) }
            // When no filter changed, the existing map instance is kept.
            if (remapped != all) remapped else all
        }
    }

    /** The per-feed refresh through the shared [runner]. */
    fun refreshFeed(feedId: String) {
        scope.launch {
            // Marks the status started before the call, so every path below must reach endRefresh
            // exactly once.
            _manualRefreshStatus.update { it.started() }
            val outcome = try {
                withContext(dispatcher) { runner.refreshFeed(feedId) }
            } catch (e: Throwable) {
                // A failed or cancelled feed refresh still ends the status, with null as the
                // outcome, before the error is rethrown.
                endRefresh(null)
                throw e
            }
            endRefresh(outcome)
        }
    }

    /** Runs a manual refresh cycle for [ArticleFilter.All]. */
    fun refreshAll() {
        scope.launch { runCycle(ArticleFilter.All) }
    }

    /** Pull-to-refresh for the currently shown filter. */
    fun pullToRefresh() {
        pullToRefresh(currentFilter())
    }

    /**
     * Pull-to-refresh under key [filter]. A pull for a filter that already has an active pull is
     * ignored. Otherwise a new entry is added to [pullRefreshingFilters] and one [runCycle] is
     * started; the entry is released exactly once, when the cycle this pull waits on has finished.
     */
    fun pullToRefresh(filter: ArticleFilter) {
        // Set inside the update lambda, which may run more than once under contention, so each
        // branch reassigns it and the last successful attempt decides.
        var started: Long? = null
        pulls.update { all ->
            if (filter in all.values) {
                started = null
                all
            } else {
                // Ids are one above the current highest key, e.g. keys {1, 3} give 4 and an empty
                // map gives 1, so ids can repeat once all pulls have been released.
                val next = (all.keys.maxOrNull() ?: 0L) + 1
                started = next
                all + (next to filter)
            }
        }
        // A null id means a pull for this filter already exists, so nothing is launched.
        val id = started ?: return
        scope.launch {
            var released = false
            // The entry can be dropped from two places, the cycle-end waiter and the finally
            // block, and the flag keeps the removal to the first one.
            fun release() { if (!released) { released = true; pulls.update { it - id } } }
            try {
                // This callback waits in its own coroutine for the handed-back cycle to finish, so
                // the entry goes away when that cycle ends.
                val outcome = runCycle(filter, onRefreshStarted = { refreshEnded ->
                    scope.launch {
                        try { refreshEnded.join() } finally {
                            release()
                        }
                    }
                })
                // A Busy outcome hands no cycle to this pull, so the entry stays until the
                // activity center reports the refresh indicator hidden.
                if (outcome == RefreshCycleRunner.CycleOutcome.Busy) {
                    // No cycle will be handed to this pull, so keep the entry until the
                    // refresh indicator of the running work is hidden.
                    activityCenter.activity.first { app -> !app.refreshIndicatorShown }
                }
            } finally { release() }
        }
    }

    /**
     * The shared manual-refresh cycle for pull-to-refresh and Refresh-All.
     *
     * [onRefreshStarted] is called with the cycle's handle whenever the runner hands one back,
     * before that cycle is tracked. A joined cycle is tracked and awaited here as well.
     */
    private suspend fun runCycle(
        filter: ArticleFilter,
        onRefreshStarted: (Deferred<RefreshOutcome>) -> Unit = {},
    ): RefreshCycleRunner.CycleOutcome {
        // Pins are retrimmed before the cycle is requested and again after a started cycle has
        // settled.
        retrimPins()
        val outcome = withContext(dispatcher) {
            runner.runIfIdle(filter, SyncTrigger.MANUAL) { refreshEnded ->
                // Track the started cycle and retrim the pins once it has settled.
                scope.launch {
                    onRefreshStarted(refreshEnded)
                    trackRefresh(refreshEnded)
                    retrimPins()
                }
            }
        }
        // A joined cycle never passes through the callback above, so it is tracked here and
        // awaited before returning.
        if (outcome is RefreshCycleRunner.CycleOutcome.Joined) {
            trackRefresh(outcome.cycle)
            outcome.cycle.join()
        }
        return outcome
    }

    internal suspend fun trackRefresh(refreshEnded: Deferred<RefreshOutcome>) {
        // add returns false for a Deferred already tracked, so a cycle reached by both the
        // callback and the Joined path marks the status started only once.
        if (!trackedRefreshes.add(refreshEnded)) return
        _manualRefreshStatus.update { it.started() }
        val outcome = try {
            refreshEnded.await()
        } catch (e: Throwable) {
            // Close the checking state even when awaiting fails or is cancelled.
            endRefresh(null)
            throw e
        }
        endRefresh(outcome)
    }

    /**
     * Terminal update for a manual refresh. [outcome] is null when the refresh failed or was
     * cancelled. The tracked cycles are forgotten once the status is no longer Checking.
     */
    private fun endRefresh(outcome: RefreshOutcome?) {
        // Each terminal update gets the next count, e.g. the first end passes 1 and the second
        // passes 2.
        val end = ++endCount
        val next = _manualRefreshStatus.updateAndGet { status ->
            status.ended(outcome, end)
        }
        // While the status is still Checking the set is kept, so a later trigger landing on an
        // already tracked cycle is still ignored.
        if (next !is ManualRefreshStatus.Checking) trackedRefreshes.clear()
    }
}
