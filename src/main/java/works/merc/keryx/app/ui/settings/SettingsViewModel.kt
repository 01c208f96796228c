/*
 * The one object the Settings dialog's tabs read: the cloud sync state and actions of
 * CloudSyncController, the local settings and the preference setters.
 */
package works.merc.keryx.app.ui.settings

import kotlinx.coroutines.flow.StateFlow
import works.merc.keryx.app.core.CloudStorageAvailability
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.ErrorKind
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.data.local.LocalSettings
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SyncPhase
import works.merc.keryx.app.presentation.settings.CloudSyncController
import works.merc.keryx.app.presentation.settings.PreferencesController

/** State and actions of the Settings dialog, shared by all of its tabs. */
class SettingsViewModel(
    private val cloudSync: CloudSyncController,
    val preferences: PreferencesController,
    settingsRepository: SettingsRepository,
) {
    /**
     * Local settings come straight from the repository's flow, not through the cloud controller.
     * The General and Updates tabs collect this flow.
     */
    val localSettings: StateFlow<LocalSettings> = settingsRepository.localSettings
    /**
     * A plain list taken once when the model is built, not a flow, so tabs see the same list for
     * the model's lifetime.
     */
    val availableCloudTypes: List<CloudStorageType> = CloudStorageAvailability.available
    /**
     * Also read once from the controller at construction.
     */
    val meteredSettingSupported: Boolean = cloudSync.meteredSettingSupported

    /**
     * The flows below are the controller's own objects, passed on unchanged, so tabs see each of
     * its updates as it happens.
     */
    val connectedType: StateFlow<CloudStorageType?> = cloudSync.connectedType
    val connectingType: StateFlow<CloudStorageType?> = cloudSync.connectingType
    val initialSyncingType: StateFlow<CloudStorageType?> = cloudSync.initialSyncingType
    val connectFailedType: StateFlow<CloudStorageType?> = cloudSync.connectFailedType
    val canCancelConnect: StateFlow<Boolean> = cloudSync.canCancelConnect
    val resetting: StateFlow<Boolean> = cloudSync.resetting
    val disconnecting: StateFlow<Boolean> = cloudSync.disconnecting
    val lastSyncedAtText: StateFlow<String?> = cloudSync.lastSyncedAtText
    val lastSyncError: StateFlow<ErrorKind?> = cloudSync.lastSyncError
    val lastSyncAuthFailed: StateFlow<Boolean> = cloudSync.lastSyncAuthFailed
    val syncing: StateFlow<Boolean> = cloudSync.syncing
    val syncPhase: StateFlow<SyncPhase> = cloudSync.syncPhase
    val canSyncNow: StateFlow<Boolean> = cloudSync.canSyncNow
    val meteredSyncMode: StateFlow<MeteredSyncMode> = cloudSync.meteredSyncMode
    val syncDeferredForNetwork: StateFlow<Boolean> = cloudSync.syncDeferredForNetwork

    /**
     * Actions forward to the controller. request defaults to CloudConnectRequest.NONE for callers
     * that have none to give.
     */
    fun connect(type: CloudStorageType, request: CloudConnectRequest = CloudConnectRequest.NONE) =
        cloudSync.connect(type, request)

    fun switchTo(type: CloudStorageType, request: CloudConnectRequest = CloudConnectRequest.NONE) =
        cloudSync.switchTo(type, request)

    fun reconnect(request: CloudConnectRequest = CloudConnectRequest.NONE) = cloudSync.reconnect(request)

    fun cancelConnect() = cloudSync.cancelConnect()

    fun disconnect() = cloudSync.disconnect()

    fun resetCloudData() = cloudSync.resetCloudData()

    fun syncNow() = cloudSync.syncNow()

    fun setMeteredSyncMode(mode: MeteredSyncMode) = cloudSync.setMeteredSyncMode(mode)

    /**
     * The only suspending member, so a caller needs a coroutine. It returns what the controller
     * gives, which may be null.
     */
    suspend fun reconnectServerUrl(): String? = cloudSync.reconnectServerUrl()
}
