package works.merc.keryx.app

import kotlinx.coroutines.sync.Mutex

/**
 * Held by the maintenance that runs at start and by the background refresh, so that the two
 * never run at once; the one that finds it held skips its run.
 */
val startupMaintenanceMutex = Mutex()
