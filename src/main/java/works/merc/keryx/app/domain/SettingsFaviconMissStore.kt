/*
 * Stores per-feed favicon miss timestamps inside local settings. Reads go to the current map
 * directly, and writes go through mutateLocalSettings with a copied LocalSettings.
 */
package works.merc.keryx.app.domain

/**
 * [FaviconMissStore] backed by [SettingsRepository]: the miss map lives in
 * `LocalSettings.faviconMissedAt`.
 */
class SettingsFaviconMissStore(
    private val settings: SettingsRepository,
) : FaviconMissStore {
    /**
     * Null when the feed has no recorded miss.
     */
    override fun missedAt(feedId: String): Long? = settings.localSettings.value.faviconMissedAt[feedId]

    override fun recordMiss(feedId: String, at: Long) {
        // withFaviconMiss builds the new map from the settings passed into the mutation, not from
        // an earlier snapshot.
        settings.mutateLocalSettings { ls ->
            ls.copy(faviconMissedAt = withFaviconMiss(ls.faviconMissedAt, feedId, at))
        }
    }

    override fun clearMiss(feedId: String) {
        // Skips the settings write when the feed has no entry to remove.
        if (settings.localSettings.value.faviconMissedAt.containsKey(feedId)) {
            settings.mutateLocalSettings { ls -> ls.copy(faviconMissedAt = ls.faviconMissedAt - feedId) }
        }
    }
}
