/*
 * Copies every emitted auth-failure flag into the controller's _lastSyncAuthFailed state,
 * overwriting the previous value without filtering.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector

internal class LastSyncAuthFailedCollector(
    private val controller: CloudSyncController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { controller._lastSyncAuthFailed.value = value }
}
