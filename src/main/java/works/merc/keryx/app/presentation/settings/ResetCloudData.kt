package works.merc.keryx.app.presentation.settings

import works.merc.keryx.app.core.Result

/** Resets the synced cloud data through the sync repository. */
internal suspend fun CloudSyncController.resetCloudDataSync(): Result<Unit> = syncRepository.resetCloudData()
