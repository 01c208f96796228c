/*
 * The Updates tab: checks for a newer release, then downloads it and hands it to the installer
 * through UpdateRepository. An update this app can't install links to its release page. A switch
 * turns the background check on (every 24 hours) or off.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.core.AppInfo
import works.merc.keryx.app.core.UpdateStage
import works.merc.keryx.app.data.local.LocalSettings
import works.merc.keryx.app.domain.UpdateRepository
import works.merc.keryx.app.domain.UpdateStatus
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.app_name
import works.merc.keryx.app.resources.apple_settings_auto_check_updates
import works.merc.keryx.app.resources.error_update
import works.merc.keryx.app.resources.tray_update_download
import works.merc.keryx.app.resources.tray_update_downloading
import works.merc.keryx.app.resources.tray_update_verifying
import works.merc.keryx.app.resources.update_available_manual_only
import works.merc.keryx.app.resources.update_available_notification
import works.merc.keryx.app.resources.update_check_for_update
import works.merc.keryx.app.resources.update_checking
import works.merc.keryx.app.resources.update_installing
import works.merc.keryx.app.resources.update_up_to_date
import works.merc.keryx.app.ui.common.FlatTonalButton

/**
 * Shows the Updates tab. The repository and view model come from Koin unless passed in.
 */
@Composable
internal fun UpdatesTabContent(repository: UpdateRepository = koinInject(), model: SettingsViewModel = koinInject()) {
    val settings by model.localSettings.collectAsState()
    // Three repository flows drive the status line: stage is a running step, status is the last
    // check's result and available is a found update.
    val status by repository.status.collectAsState()
    val available by repository.available.collectAsState()
    val stage by repository.stage.collectAsState()
    // Check and install run in the tab's scope, which is cancelled when the tab leaves
    // composition.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("${stringResource(Res.string.app_name)} ${AppInfo.version}", style = MaterialTheme.typography.titleMedium)
        SettingsCard(settingRowsOnly = true) {
            // The switch is on for any positive interval. Turning it on stores the interval of a
            // default LocalSettings(), and turning it off stores 0.
            SwitchRow(stringResource(Res.string.apple_settings_auto_check_updates), settings.updateCheckIntervalHours > 0) {
                model.preferences.setUpdateCheckIntervalHours(if (it) LocalSettings().updateCheckIntervalHours else 0)
            }
        }
        // Copied into a plain local val so that smart casts to non-null work below, which the
        // delegated property does not allow.
        val update = available
        // A running stage wins, then a failure, then a found update, then up to date, and
        // otherwise there is no text. Example: a failed check while an update is still known shows
        // the error text, not the update.
        val statusText = when {
            stage != null -> stringResource(
                when (stage) {
                    // Any stage other than CHECK, DOWNLOAD or VERIFY reads as installing.
                    UpdateStage.CHECK -> Res.string.update_checking
                    UpdateStage.DOWNLOAD -> Res.string.tray_update_downloading
                    UpdateStage.VERIFY -> Res.string.tray_update_verifying
                    else -> Res.string.update_installing
                },
            )
            status is UpdateStatus.Failed -> stringResource(Res.string.error_update)
            update != null -> stringResource(Res.string.update_available_notification, update.version)
            status == UpdateStatus.UpToDate -> stringResource(Res.string.update_up_to_date)
            else -> null
        }
        statusText?.let { Text(it) }
        // Both buttons are disabled while any stage runs, so a check and an install can't be
        // started over one another from this tab.
        FlatTonalButton(onClick = { scope.launch { repository.check() } }, enabled = stage == null) {
            Text(stringResource(Res.string.update_check_for_update))
        }
        // An installable update gets a download button, and one that can't be installed gets a
        // link to its release page instead. With no update, neither shows.
        if (update != null && update.installable) {
            FlatTonalButton(onClick = { scope.launch { repository.install() } }, enabled = stage == null) {
                Text(stringResource(Res.string.tray_update_download))
            }
        } else if (update != null) {
            SettingsCard(settingRowsOnly = true) {
                LinkRow(stringResource(Res.string.update_available_manual_only), update.releaseUrl)
            }
        }
    }
}
