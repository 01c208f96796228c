/*
 * Writes each emitted ErrorKind into the controller's _lastSyncError state; a null emission
 * replaces any earlier error with null.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.core.ErrorKind

internal class LastSyncErrorCollector(
    private val controller: CloudSyncController,
) : FlowCollector<ErrorKind?> {
    override suspend fun emit(value: ErrorKind?) { controller._lastSyncError.value = value }
}
