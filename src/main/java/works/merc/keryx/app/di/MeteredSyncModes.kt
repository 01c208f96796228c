/*
 * Converts a flow of local settings into their effective metered-sync modes.
 */
package works.merc.keryx.app.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.data.local.LocalSettings

/** Maps local settings to their effective metered-sync mode. */
fun Flow<LocalSettings>.meteredSyncModes(): Flow<MeteredSyncMode> = map {
    // Emits one mode for each settings value, including repeated modes.
    it.effectiveMeteredSyncMode
}
