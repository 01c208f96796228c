/*
 * A hand-written flow that maps each source map to its keys. It is cold, so each collector
 * re-collects the source.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each map emitted by [source] to its key set.
 */
internal class FeedRepositoryKeysFlow(
    private val source: Flow<Map<String, *>>,
) : Flow<Set<String>> {
    /**
     * Each collect call wraps the collector anew.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(FeedRepositoryKeysCollector(collector))
    }
}
