/*
 * Drives the first-run setup screen. "Local only" stores the settings file, whose existence marks
 * setup as done; a cloud choice goes through the cloud sync controller's connect, which stores the
 * settings on success. Either way the screen's onComplete runs only once setup is done.
 */
package works.merc.keryx.app.presentation.setup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import works.merc.keryx.app.core.CloudStorageAvailability
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.presentation.DerivedStateFlow
import works.merc.keryx.app.presentation.settings.CloudSyncController

/** State and actions of the setup screen; connecting is shared with the Cloud sync tab. */
class SetupController(
    private val settingsRepository: SettingsRepository,
    private val cloudSync: CloudSyncController,
    private val scope: CoroutineScope,
) {
    val availableCloudTypes: List<CloudStorageType> = CloudStorageAvailability.available
    val connectingType: StateFlow<CloudStorageType?> = cloudSync.connectingType
    val canCancelConnect: StateFlow<Boolean> = cloudSync.canCancelConnect

    /** CONNECTING while a connect runs, ERROR after one failed, IDLE otherwise. */
    val phase: StateFlow<SetupPhase> = DerivedStateFlow(
        { phaseOf(connectingType.value, cloudSync.connectFailedType.value) },
        combine(connectingType, cloudSync.connectFailedType, ::phaseOf),
    )

    private fun phaseOf(connecting: CloudStorageType?, failed: CloudStorageType?): SetupPhase = when {
        connecting != null -> SetupPhase.CONNECTING
        failed != null -> SetupPhase.ERROR
        else -> SetupPhase.IDLE
    }

    /** Finishes setup without a cloud: the settings are written, then [onComplete] runs. */
    fun chooseLocalOnly(onComplete: () -> Unit) {
        scope.launch {
            settingsRepository.mutateLocalSettings { it.copy(cloudStorageType = "") }
            settingsRepository.flush()
            onComplete()
        }
    }

    /** Connects [connectorType]; [onSuccess] runs once it is connected and stored. */
    fun connect(
        connectorType: CloudStorageType,
        request: CloudConnectRequest = CloudConnectRequest.NONE,
        onSuccess: () -> Unit,
    ) = cloudSync.connect(connectorType, request, onConnected = onSuccess)

    fun cancelConnect() = cloudSync.cancelConnect()
}
