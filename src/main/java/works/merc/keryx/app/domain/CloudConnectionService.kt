/*
 * Records a finished cloud connect and undoes it later, keeping session credentials, sync failure
 * state and the connected-cloud setting in step.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.data.cloud.CloudCredentials

class CloudConnectionService(
    private val cloudSession: CloudSession,
    private val settingsRepository: SettingsRepository,
    private val syncRepository: SyncRepository,
) {
    suspend fun completeConnect(
        type: CloudStorageType,
        credentials: CloudCredentials,
    ) {
        // Clears old sync failures before storing the new credentials, so the new connection
        // starts without them.
        syncRepository.clearSyncFailureState()
        cloudSession.saveCredentials(type, credentials)
        settingsRepository.mutateLocalSettings { s ->
            s.copy(
                cloudStorageType = type.id,
            )
        }
        // Only completeConnect ends with a flush; tearDown does not call it.
        settingsRepository.flush()
    }

    suspend fun tearDown(type: CloudStorageType) {
        // Runs under NonCancellable, so a cancelled caller still finishes the disconnect and both
        // resets.
        withContext(NonCancellable) {
            cloudSession.disconnect(type)
            syncRepository.clearSyncFailureState()
            settingsRepository.mutateLocalSettings { s ->
                s.copy(
                    cloudStorageType = "",
                )
            }
        }
    }
}
