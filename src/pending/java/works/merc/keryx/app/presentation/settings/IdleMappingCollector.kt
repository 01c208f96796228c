/*
 * Forwards only the idle field of each ActivitySnapshot to a Boolean collector, one value per
 * snapshot in arrival order, waiting for each downstream emit to finish.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.domain.ActivitySnapshot

/** Collector that projects each upstream [ActivitySnapshot] value to its idle component. */
class IdleMappingCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<ActivitySnapshot> {
  override suspend fun emit(value: ActivitySnapshot) {
    downstream.emit(value.idle)
  }
}
