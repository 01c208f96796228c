/*
 * Shows a notification through the shared SnackbarHostState. handle suspends until that snackbar
 * ends, then records the notification as surfaced and only then runs any chosen action.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.ui.i18n.resolveNotificationText

/**
 * While the app is foregrounded, surfaces an [AppNotification] as an in-app snackbar, offering
 * the row's action when it has one.
 *
 * Once the snackbar is done (action, dismissal or timeout), the notification is marked as
 * surfaced through [NotificationCenterViewModel.markAlertsSurfaced].
 */
internal class ForegroundAlertSnackbarHandler(
    private val hostState: SnackbarHostState,
    private val actionLabel: String,
    private val notifVm: NotificationCenterViewModel,
) {
    suspend fun handle(
        notification: AppNotification,
    ) {
        // The dismiss callback is a no-op. A null result means the notification has no action, so
        // the snackbar shows no action button.
        val action = notificationRowAction(
            notification = notification,
            onOpen = { notifVm.requestAction(notification) },
            dismiss = {},
        )
        val result = hostState.showSnackbar(
            message = notification.text.resolveNotificationText(),
            actionLabel = action?.let { actionLabel },
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )
        // This runs for every outcome, including timeout and the dismiss button, and always before
        // the action runs.
        notifVm.markAlertsSurfaced(notification)
        // Only a tap on the action button runs the action. A dismissal or timeout only marks the
        // notification.
        if (result == SnackbarResult.ActionPerformed) {
            action?.invoke()
        }
    }
}
