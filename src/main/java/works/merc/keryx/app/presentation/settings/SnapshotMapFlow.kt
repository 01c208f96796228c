package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream value to a Boolean through [SnapshotMapCollector]. */
internal class SnapshotMapFlow<T>(private val source: Flow<T>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call re-collects source through a fresh wrapper, so separate collectors
        // share no state.
        source.collect(SnapshotMapCollector(collector))
    }
}
