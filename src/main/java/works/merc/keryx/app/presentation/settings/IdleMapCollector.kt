package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

import works.merc.keryx.app.domain.ActivitySnapshot

/** Maps each `ActivitySnapshot` emission to its `idle` Boolean. */
internal class IdleMapCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ActivitySnapshot> {
    /**
     * This runs in the upstream's coroutine, so a slow downstream suspends the snapshot source
     * too.
     */
    override suspend fun emit(value: ActivitySnapshot) { downstream.emit(value.idle) }
}
