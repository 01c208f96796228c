/*
 * Renders the notifications settings tab as one card. The enable switch reads the view model's
 * local settings, and a row for opening system settings appears only while the prompt reports its
 * hint as visible. Reads come from the view model, but switch changes and the settings shortcut go
 * through the prompt.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.settings_notification_blocked_hint
import works.merc.keryx.app.resources.settings_notification_enabled
import works.merc.keryx.app.resources.settings_notification_open_system_settings
import works.merc.keryx.app.ui.common.KeryxSettingRow

@Composable
internal fun NotificationsTabContent(vm: SettingsViewModel, permissionPrompt: NotificationPermissionPrompt) {
    // Collecting as state recomposes the tab whenever local settings change, so the switch follows
    // the stored value.
    val state by vm.localSettings.collectAsState()
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        SettingsCard(settingRowsOnly = true) {
            // The switch shows the stored value but hands changes to the prompt instead of writing
            // settings itself.
            SwitchRow(
                stringResource(Res.string.settings_notification_enabled),
                state.notificationEnabled,
                permissionPrompt::onSwitchChanged,
            )
            if (permissionPrompt.systemSettingsHintVisible) {
                KeryxSettingRow(
                    title = stringResource(Res.string.settings_notification_open_system_settings),
                    supporting = stringResource(Res.string.settings_notification_blocked_hint),
                    onClick = permissionPrompt::openSystemSettings,
                )
            }
        }
    }
}
