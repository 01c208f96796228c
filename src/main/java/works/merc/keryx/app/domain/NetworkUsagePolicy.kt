/*
 * Decides, from the network condition and the metered-sync mode, how much automatic sync, deferred
 * sync, refresh and compaction may do. The plain functions judge a single snapshot. The Flow
 * variants pass upstream values through those same functions and drop repeated results, so
 * collectors see only changes.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.core.NetworkCondition

object NetworkUsagePolicy {

    /**
     * How much automatic sync may do: nothing under Data Saver, everything on
     * an unmetered network, and otherwise whatever [mode] permits.
     */
    fun automaticSyncScope(
        condition: NetworkCondition,
        mode: MeteredSyncMode,
    ): AutoSyncScope {
        // Data Saver is checked first, so it wins even on an unmetered network: dataSaver=true
        // with metered=false still gives NONE.
        if (condition.dataSaver) return AutoSyncScope.NONE
        if (!condition.metered) return AutoSyncScope.FULL
        // Only a metered network without Data Saver gets here; for example, DELTAS_ONLY gives
        // NO_BULK_TRANSFER.
        return when (mode) {
            MeteredSyncMode.NEVER -> AutoSyncScope.NONE
            MeteredSyncMode.DELTAS_ONLY -> AutoSyncScope.NO_BULK_TRANSFER
            MeteredSyncMode.ALWAYS -> AutoSyncScope.FULL
        }
    }

    /**
     * combine emits nothing until both flows have produced a value, then recomputes whenever
     * either one changes.
     */
    fun automaticSyncScopeFlow(
        condition: Flow<NetworkCondition>,
        mode: Flow<MeteredSyncMode>,
    ): Flow<AutoSyncScope> =
        combine(condition, mode) { c, m -> automaticSyncScope(c, m) }
            .distinctUntilChanged()

    /**
     * Whether deferred sync must wait for an unmetered network.
     */
    fun deferredSyncNeedsUnmeteredNetwork(mode: MeteredSyncMode): Boolean =
        mode != MeteredSyncMode.ALWAYS

    /**
     * Whether a pending job's stored network constraint differs from the one
     * currently required; false when no job is pending.
     */
    fun deferredSyncJobNeedsUpdate(
        pendingNeedsUnmetered: Boolean?,
        needsUnmetered: Boolean,
    ): Boolean {
        if (pendingNeedsUnmetered == null) return false
        return pendingNeedsUnmetered != needsUnmetered
    }

    /**
     * Automatic refresh is blocked only by Data Saver; metered networks are
     * not considered here.
     */
    fun automaticRefreshAllowed(condition: NetworkCondition): Boolean =
        !condition.dataSaver

    /**
     * This is stricter than refresh, because a metered network and Data Saver each block
     * compaction.
     */
    fun compactionAllowed(condition: NetworkCondition): Boolean =
        !condition.metered && !condition.dataSaver

    fun compactionAllowedFlow(condition: Flow<NetworkCondition>): Flow<Boolean> =
        condition.map { compactionAllowed(it) }.distinctUntilChanged()
}
