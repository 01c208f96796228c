/*
 * Maps a LocalSettings flow to its cloudStorageType strings; each collect starts a fresh upstream
 * collection through CloudSyncStorageTypeMapCollector, and repeated values pass through
 * unfiltered.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.data.local.LocalSettings

internal class CloudSyncStorageTypeFlow(
    private val flow: Flow<LocalSettings>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) = flow.collect(CloudSyncStorageTypeMapCollector(collector))
}
