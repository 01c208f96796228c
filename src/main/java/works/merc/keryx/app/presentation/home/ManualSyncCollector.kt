/*
 * Forwards every manual sync edge to the view model's pinned read-state retrim, and emit returns
 * only after that retrim call returns.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.presentation.ManualSyncEdge

/**
 * Re-trims the pinned read states on every manual sync edge. The edge value
 * is not needed; only the side effect matters.
 */
internal class ManualSyncCollector<T>(private val viewModel: HomeViewModel) : FlowCollector<ManualSyncEdge> {
    override suspend fun emit(edge: ManualSyncEdge) {
        viewModel.retrimPinnedReadStates()
    }
}
