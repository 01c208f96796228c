package works.merc.keryx.app.presentation.settings

import works.merc.keryx.app.core.Result

/** One-shot sync with default arguments, run from the connect action. */
internal suspend fun CloudSyncController.syncOnConnect(): Result<Unit> = syncRepository.sync()
