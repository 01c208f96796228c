package works.merc.keryx.app.ui.home

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.ui.i18n.resolveNotificationText

/**
 * Show [notification] as an in-app snackbar: the resolved notification
 * text as the message and, when the notification has a row action, that
 * action as the button. Alerts are marked surfaced once the snackbar ends.
 */
public suspend fun foregroundAlertSnackbarAction(
    notification: AppNotification,
    hostState: SnackbarHostState,
    actionLabel: String,
    notifVm: NotificationCenterViewModel,
) {
    // Built before the snackbar is shown so the action button is only offered when a row action
    // exists. Opening a job detail does nothing here.
    val defaultAction =
        notificationRowAction(
            notification,
            onOpenArticle = { notifVm.requestAction(notification) },
            onOpenJobDetail = {},
        )

    val text = resolveNotificationText(notification.text)
    val result =
        hostState.showSnackbar(
            message = text,
            actionLabel = if (defaultAction != null) actionLabel else null,
            withDismissAction = true,
            duration = SnackbarDuration.Long,
        )

    // showSnackbar suspends until the snackbar ends, whether by timeout, dismiss or action, so
    // alerts are marked surfaced in every case.
    notifVm.markAlertsSurfaced()

    // The row action runs only on an action tap, and only after alerts are marked surfaced.
    if (result == SnackbarResult.ActionPerformed) defaultAction?.invoke()
}
