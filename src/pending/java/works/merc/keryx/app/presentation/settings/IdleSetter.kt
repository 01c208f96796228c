/*
 * Writes each received Boolean into the controller's _idle value; each emission replaces the
 * previous one, so the newest wins.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

/** Collector that writes each incoming [value] into the controller's idle state. */
internal class IdleSetter<T>(private val controller: CloudSyncController) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    controller._idle.value = value
  }
}
