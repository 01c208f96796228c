/*
 * Runs the app's refresh cycles: a refresh of the feeds, then a sync with the connected cloud. One
 * cycle runs at a time: a manual request that finds one running joins it while its refresh still
 * runs, and is turned away once only its sync is left. Each stage goes through a step function that
 * decides how a stage runs (as is for manual cycles, logged and contained for background ones).
 */
package works.merc.keryx.app.domain

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.NetworkCondition
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.Feeds

/**
 * Refreshes feeds and syncs, one cycle at a time. New articles are announced through [notifier]
 * while the app is not in the [foreground] and the user allows it; refresh failures go to
 * [notifications]. An automatic refresh skips the feeds while [networkMonitor] reports that the OS
 * saves data.
 */
class RefreshCycleRunner(
    private val activity: ActivityCenter,
    private val feedRepository: FeedRepository,
    private val syncRepository: SyncRepository,
    private val cloudSession: CloudSession,
    private val notifier: NewArticleNotifier,
    private val settings: SettingsRepository,
    private val notificationMessages: NotificationMessages,
    private val notifications: NotificationCenter,
    private val clock: Clock,
    private val foreground: AppForeground,
    private val networkMonitor: () -> Flow<NetworkCondition>,
) {
    /** One cycle; [refreshEnded] completes with the refresh's outcome once its refresh stage ended. */
    class Cycle {
        internal val ended = CompletableDeferred<RefreshOutcome>()
        internal var outcome: RefreshOutcome? = null
        val refreshEnded: Deferred<RefreshOutcome> get() = ended
    }

    enum class CycleOrder { REFRESH_THEN_SYNC }

    /** What a request for a cycle got. */
    sealed interface CycleOutcome {
        /** Another cycle runs and its refresh is over: nothing to join. */
        data object Busy : CycleOutcome

        /** Another cycle's refresh runs; [cycle] completes when it ends. */
        data class Joined(val cycle: Deferred<RefreshOutcome>) : CycleOutcome

        /** This request ran a cycle, with the sync's [result]. */
        data class Ran(val result: Result<Unit>) : CycleOutcome
    }

    private val current = AtomicReference<Cycle?>(null)

    /**
     * Runs a cycle over all feeds for [trigger], each stage contained and logged; null when
     * another cycle is running.
     */
    suspend fun run(trigger: SyncTrigger): Result<Unit>? {
        val cycle = Cycle()
        if (claim(cycle) != null) return null
        return try {
            runCycleBlock(CycleOrder.REFRESH_THEN_SYNC, trigger, cycle, runStageLogged, ArticleFilter.All)
        } finally {
            release(cycle)
        }
    }

    /** A cycle asked for by a change of the subscriptions. */
    suspend fun runCycle(): Result<Unit>? = run(SyncTrigger.MANUAL)

    /**
     * Runs a cycle over the feeds of [filter] unless one is running (see [CycleOutcome]);
     * [onStarted] gets the new cycle's refresh before it starts.
     */
    suspend fun runIfIdle(
        filter: ArticleFilter,
        trigger: SyncTrigger,
        onStarted: (Deferred<RefreshOutcome>) -> Unit,
    ): CycleOutcome {
        val cycle = Cycle()
        claim(cycle)?.let { running ->
            return if (running.refreshEnded.isCompleted) CycleOutcome.Busy else CycleOutcome.Joined(running.refreshEnded)
        }
        return try {
            val targets = feedRepository.feedsCoveredBy(filter)
            runIfIdleBlock({ Log.info(TAG, "Refresh cycle started ($trigger)") }, onStarted, cycle, trigger, targets)
        } finally {
            release(cycle)
        }
    }

    /** Refreshes the one feed [feedId], outside any cycle; null when it is not subscribed. */
    suspend fun refreshFeed(feedId: String): RefreshOutcome? {
        val cycle = Cycle()
        refreshAndNotify(feedRepository.feedsCoveredBy(ArticleFilter.Feed(feedId)), SyncTrigger.MANUAL, cycle)
        return cycle.outcome
    }

    /** Makes [cycle] the running one; returns the cycle that runs already instead, if any. */
    private fun claim(cycle: Cycle): Cycle? {
        while (true) {
            current.get()?.let { return it }
            if (current.compareAndSet(null, cycle)) return null
        }
    }

    private fun release(cycle: Cycle) {
        endRefresh(cycle)
        current.compareAndSet(cycle, null)
    }

    private suspend fun runStages(
        order: CycleOrder,
        trigger: SyncTrigger,
        cycle: Cycle,
        step: suspend (String, suspend () -> Unit) -> Unit,
        targets: () -> List<Feeds>,
    ): Result<Unit> = activity.refreshCycle {
        val syncResult = Ref.ObjectRef<Result<Unit>?>()
        when (order) {
            CycleOrder.REFRESH_THEN_SYNC -> {
                refreshStage(step, targets, trigger, cycle)
                syncStage(step, syncResult, trigger)
            }
        }
        syncResult.element ?: Result.Ok(Unit)
    }

    /** Refreshes [feeds], reports the outcome in-app and posts the new-article notification. */
    private suspend fun refreshAndNotify(feeds: List<Feeds>, trigger: SyncTrigger, cycle: Cycle) {
        val outcome = reportRefreshOutcome(feedRepository.refreshFeeds(feeds), notifications, clock) ?: return
        cycle.outcome = outcome
        Log.info(TAG, "Refreshed ${feeds.size} feeds ($trigger): ${outcome.newArticleCount} new articles")
        if (settings.localSettings.value.notificationEnabled && !foreground.inForeground.value) {
            notifier.notifyNewArticles(outcome.newArticleCount, notificationMessages)
        }
    }

    /** Completes the cycle's refresh with its outcome (none: nothing new); a repeat does nothing. */
    private fun endRefresh(cycle: Cycle) {
        cycle.ended.complete(cycle.outcome ?: RefreshOutcome(0, unreachable = false))
    }

    /** Whether the network allows an automatic refresh now. */
    private suspend fun automaticRefreshAllowed(): Boolean =
        NetworkUsagePolicy.automaticRefreshAllowed(networkMonitor().first())

    /**
     * Refresh gated by [trigger] (an automatic refresh needs
     * [automaticRefreshAllowed]), then end the cycle's refresh whether or not
     * it ran.
     */
    private suspend fun refreshStage(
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

    /** Refresh the target feeds, then notify. */
    private suspend fun refreshStageBlock(
        targets: () -> List<Feeds>,
        trigger: SyncTrigger,
        cycle: RefreshCycleRunner.Cycle,
    ) {
        // targets() is evaluated only here, when the step actually runs.
        refreshAndNotify(targets(), trigger, cycle)
    }

    /**
     * Run one refresh + sync cycle in [order], refreshing the feeds covered by
     * [filter].
     */
    private suspend fun runCycleBlock(
        order: RefreshCycleRunner.CycleOrder,
        trigger: SyncTrigger,
        cycle: RefreshCycleRunner.Cycle,
        step: suspend (String, suspend () -> Unit) -> Unit,
        filter: ArticleFilter,
    ): Result<Unit> =
        runStages(order, trigger, cycle, step) { feedRepository.feedsCoveredBy(filter) }

    /**
     * Mark [cycle] claimed, hand its refresh completion to [onStarted], then
     * refresh [targets] and sync.
     */
    private suspend fun runIfIdleBlock(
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

    /** Run the sync block as the "sync" step. */
    private suspend fun syncStage(
        step: suspend (String, suspend () -> Unit) -> Unit,
        syncResult: Ref.ObjectRef<Result<Unit>?>,
        trigger: SyncTrigger,
    ) {
        // The result comes out through syncResult because step returns Unit.
        step("sync") { syncStageBlock(syncResult, trigger) }
    }

    /** Sync with the server when the cloud session is connected and capture the result. */
    private suspend fun syncStageBlock(
        syncResult: Ref.ObjectRef<Result<Unit>?>,
        trigger: SyncTrigger,
    ) {
        // If not connected, syncResult.element is left unchanged, so the caller sees whatever it held
        // before, such as null.
        if (cloudSession.isConnected()) {
            syncResult.element = syncRepository.sync(trigger)
        }
    }

    companion object {
        private const val TAG = "RefreshCycleRunner"

        /** Runs a stage as it is: a failure ends the cycle and reaches the caller. */
        val runStageAsIs: suspend (String, suspend () -> Unit) -> Unit = { _, body -> body() }

        /** Runs a stage and logs a failure, so the next stage still runs. */
        private val runStageLogged: suspend (String, suspend () -> Unit) -> Unit = { name, body ->
            try {
                body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.error(TAG, "Stage $name failed", e)
            }
        }
    }
}
