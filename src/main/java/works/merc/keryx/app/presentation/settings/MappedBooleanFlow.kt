/*
 * Wraps a Boolean flow so that each collect call collects the source once, passing its emissions
 * through a new MappedBooleanCollector.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [Flow] adapter that maps every upstream emission through [MappedBooleanCollector]. */
class MappedBooleanFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(MappedBooleanCollector(collector))
  }
}
