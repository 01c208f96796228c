/*
 * Stores each emitted SyncPhase in the controller's _syncPhase state; a null emission replaces the
 * previous phase with null.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.domain.SyncPhase

internal class SyncPhaseCollector(
    private val controller: CloudSyncController,
) : FlowCollector<SyncPhase?> {
    override suspend fun emit(value: SyncPhase?) { controller._syncPhase.value = value }
}
