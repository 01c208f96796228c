package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

/** Writes each emitted Boolean into the controller's idle state. */
internal class IdleCollector(private val controller: CloudSyncController) : FlowCollector<Boolean> {
    /**
     * Each emission replaces the previous idle value, so only the latest Boolean is kept.
     */
    override suspend fun emit(value: Boolean) { controller._idle.value = value }
}
