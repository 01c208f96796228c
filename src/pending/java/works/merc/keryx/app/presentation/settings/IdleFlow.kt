/*
 * Turns a flow of ActivitySnapshot into a flow of their idle flags; each collect starts a new
 * collection of the source, wrapped in IdleMappingCollector.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.domain.ActivitySnapshot

/** Flow adapter that maps every upstream emission through [IdleMappingCollector]. */
class IdleFlow(private val source: Flow<ActivitySnapshot>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(IdleMappingCollector(collector))
  }
}
