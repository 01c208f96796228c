package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

/** Forwards whether each value is set, e.g. whether a provider is connecting at the moment. */
internal class SnapshotMapCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) { downstream.emit(value != null) }
}
