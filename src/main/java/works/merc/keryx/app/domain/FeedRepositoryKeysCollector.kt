/*
 * Adapts a flow of maps to a flow of key sets by forwarding only each map's keys, in order, to the
 * wrapped collector.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes on the key set of each emitted map.
 */
internal class FeedRepositoryKeysCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<Map<String, *>> {
    override suspend fun emit(value: Map<String, *>) {
        downstream.emit(value.keys)
    }
}
