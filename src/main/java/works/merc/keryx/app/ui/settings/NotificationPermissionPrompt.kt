/*
 * The notification permission flow: an explanation before the system request when Home first shows
 * with notifications on but not permitted, the Settings switch (which asks for the permission when
 * it is turned on without it), and the way to the system settings once a request was denied. The
 * steps are pure functions of the prompt state; NotificationPermissionPrompt runs their effects.
 * The permission is a runtime one from API 33 on; before that it is always held.
 */
package works.merc.keryx.app.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import works.merc.keryx.app.ui.settings.NotificationPermissionEffect.OpenSystemSettings
import works.merc.keryx.app.ui.settings.NotificationPermissionEffect.RequestPermission
import works.merc.keryx.app.ui.settings.NotificationPermissionEffect.SetEnabled

/** Home shown: checked once per prompt; explains the request when notifications are on but not [permitted]. */
internal fun NotificationPermissionPromptState.homeShown(notificationEnabled: Boolean, permitted: Boolean) =
    if (homeChecked) {
        NotificationPermissionStep(this)
    } else {
        NotificationPermissionStep(copy(homeChecked = true, explanationVisible = notificationEnabled && !permitted))
    }

internal fun NotificationPermissionPromptState.allowed() =
    NotificationPermissionStep(copy(explanationVisible = false), listOf(RequestPermission))

internal fun NotificationPermissionPromptState.notNow() =
    NotificationPermissionStep(copy(explanationVisible = false), listOf(SetEnabled(false)))

/** The switch turned on asks for the permission unless it is [permitted]; turned off it just turns off. */
internal fun NotificationPermissionPromptState.switchChanged(enabled: Boolean, permitted: Boolean) =
    when {
        !enabled -> NotificationPermissionStep(this, listOf(SetEnabled(false)))
        permitted -> NotificationPermissionStep(copy(lastRequestDenied = false), listOf(SetEnabled(true)))
        else -> NotificationPermissionStep(this, listOf(RequestPermission))
    }

/** Notifications follow the system's answer; a denial shows the way to the system settings. */
internal fun NotificationPermissionPromptState.permissionAnswered(granted: Boolean) =
    NotificationPermissionStep(copy(lastRequestDenied = !granted), listOf(SetEnabled(granted)))

/** Runs the notification permission steps in [context]; built by [rememberNotificationPermissionPrompt]. */
@Stable
class NotificationPermissionPrompt internal constructor(
    private val context: Context,
    private val onEnabledChange: (Boolean) -> Unit,
) {
    private var state by mutableStateOf(NotificationPermissionPromptState())
    internal var launcher: ActivityResultLauncher<String>? = null

    val explanationVisible: Boolean get() = state.explanationVisible
    val systemSettingsHintVisible: Boolean get() = state.lastRequestDenied

    fun onHomeShown(notificationEnabled: Boolean) = run(state.homeShown(notificationEnabled, permitted()))

    fun onAllow() = run(state.allowed())

    fun onNotNow() = run(state.notNow())

    fun onSwitchChanged(enabled: Boolean) = run(state.switchChanged(enabled, permitted()))

    fun openSystemSettings() = run(NotificationPermissionStep(state, listOf(OpenSystemSettings)))

    internal fun onPermissionResult(granted: Boolean) = run(state.permissionAnswered(granted))

    private fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    private fun run(step: NotificationPermissionStep) {
        state = step.state
        step.effects.forEach { effect ->
            when (effect) {
                RequestPermission -> launcher?.launch(Manifest.permission.POST_NOTIFICATIONS)
                OpenSystemSettings -> context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                is SetEnabled -> onEnabledChange(effect.enabled)
            }
        }
    }
}

/** The app's notification permission prompt; [onEnabledChange] stores the notification setting. */
@Composable
fun rememberNotificationPermissionPrompt(onEnabledChange: (Boolean) -> Unit): NotificationPermissionPrompt {
    val context = LocalContext.current
    val currentOnEnabledChange by rememberUpdatedState(onEnabledChange)
    val prompt = remember(context) { NotificationPermissionPrompt(context) { currentOnEnabledChange(it) } }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), prompt::onPermissionResult)
    SideEffect { prompt.launcher = launcher }
    return prompt
}
