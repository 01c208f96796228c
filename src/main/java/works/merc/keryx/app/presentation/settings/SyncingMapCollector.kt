package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.domain.ActivitySnapshot

/**
 * Upstream collector that maps each [ActivitySnapshot] to its `syncing` flag and forwards it
 * to the downstream collector.
 */
internal class SyncingMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ActivitySnapshot> {
    /**
     * Waits for the downstream collector to return before the next snapshot arrives.
     */
    override suspend fun emit(value: ActivitySnapshot) = collector.emit(value.syncing)
}
