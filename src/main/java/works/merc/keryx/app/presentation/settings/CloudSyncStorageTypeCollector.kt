package works.merc.keryx.app.presentation.settings

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Updates the connected storage type whenever the selected cloud storage type changes.
 * The first emission is skipped while [skipUnchanged] is set and it matches the initial type.
 * The result is only published if the setting still holds the same type after the lookup.
 */
internal class CloudSyncStorageTypeCollector(
    private val skipUnchanged: Ref.BooleanRef,
    private val controller: CloudSyncController,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (skipUnchanged.element && value == controller.initialCloudStorageTypeId) {
            skipUnchanged.element = false
            return
        }
        // Cleared on any emission, so at most the first value is ever skipped.
        skipUnchanged.element = false
        val type = withContext(controller.dispatcher) { controller.cloudSession.connectedType() }
        // A lookup is dropped if the setting changed meanwhile, so stale results never land.
        if (controller.settingsRepository.localSettings.value.cloudStorageType == value) {
            controller._connectedType.value = type
        }
    }
}
