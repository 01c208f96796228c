/*
 * Writes the plain preferences that the Settings dialog and the notification prompt change; each
 * setter rewrites one field of the local settings, which the repository then writes to disk.
 */
package works.merc.keryx.app.presentation.settings

import works.merc.keryx.app.domain.SettingsRepository

/** Setters of the notification switch, the General tab's settings and the Updates tab's check switch. */
class PreferencesController(private val settingsRepository: SettingsRepository) {
    fun setNotificationEnabled(enabled: Boolean) =
        settingsRepository.mutateLocalSettings { it.copy(notificationEnabled = enabled) }

    fun setFontSizeScale(scale: Double) = settingsRepository.mutateLocalSettings { it.copy(fontSizeScale = scale) }

    fun setReadTimeoutSeconds(seconds: Int) =
        settingsRepository.mutateLocalSettings { it.copy(readTimeoutSeconds = seconds) }

    fun setUpdateCheckIntervalHours(hours: Int) =
        settingsRepository.mutateLocalSettings { it.copy(updateCheckIntervalHours = hours) }
}
