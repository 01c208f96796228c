package works.merc.keryx.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.core.ThemeMode

/**
 * This device's own settings, kept as JSON by [LocalSettingsStore]. Every field has a default, so
 * a file written by an older version, or none at all, still decodes.
 *
 * @property cloudStorageType the [works.merc.keryx.app.core.CloudStorageType.id] of the connected
 *   cloud store, or "" when none is connected.
 * @property faviconMissedAt per feed id, when a favicon lookup last found nothing.
 * @property meteredSyncModeId the [MeteredSyncMode.id]; see [effectiveMeteredSyncMode].
 * @property syncOnMeteredNetwork the older on/off flag that [meteredSyncModeId] replaced.
 */
@Serializable
data class LocalSettings(
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val fontSizeScale: Double = 1.0,
    val notificationEnabled: Boolean = false,
    val cloudStorageType: String = "",
    val lastUpdateCheckAt: Long? = null,
    val updateCheckIntervalHours: Int = 24,
    val readTimeoutSeconds: Int = 30,
    val faviconMissedAt: Map<String, Long> = emptyMap(),
    @SerialName("meteredSyncMode")
    val meteredSyncModeId: String = MeteredSyncMode.DEFAULT.id,
    val syncOnMeteredNetwork: Boolean = false,
) {
    /** The metered sync mode in force: the stored id, or else the one the legacy flag implies. */
    val effectiveMeteredSyncMode: MeteredSyncMode
        get() = MeteredSyncMode.resolve(meteredSyncModeId, syncOnMeteredNetwork)
}
