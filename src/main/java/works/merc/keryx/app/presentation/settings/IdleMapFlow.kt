/*
 * Exposes a stream of activity snapshots as a stream of their idle flags, computed lazily on
 * collection.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import works.merc.keryx.app.domain.ActivitySnapshot

/** Maps a `Flow<ActivitySnapshot>` to its `idle` Boolean. */
internal class IdleMapFlow(private val source: Flow<ActivitySnapshot>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects the source anew, forwarding every snapshot's idle value
        // downstream.
        source.collect(IdleMapCollector(collector))
    }
}
