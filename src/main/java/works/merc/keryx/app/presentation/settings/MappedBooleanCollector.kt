package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the negation of each Boolean, turning an idle flag into a busy one. */
internal class MappedBooleanCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { downstream.emit(!value) }
}
