package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.data.local.LocalSettings

/**
 * Upstream collector for [CloudSyncStorageTypeFlow]: forwards each settings value's
 * `cloudStorageType` to the downstream collector.
 */
internal class CloudSyncStorageTypeMapCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<LocalSettings> {
    /**
     * Suspends until the downstream collector returns, so upstream waits on each value.
     */
    override suspend fun emit(value: LocalSettings) = collector.emit(value.cloudStorageType)
}
