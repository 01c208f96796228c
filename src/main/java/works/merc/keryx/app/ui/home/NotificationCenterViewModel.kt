/*
 * The notification centre's state for the UI: the list kept by the domain NotificationCenter,
 * the action a notification asked the host to run, and the foreground alert queue.
 */
package works.merc.keryx.app.ui.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.alertKey
import works.merc.keryx.app.domain.NotificationCenter
import works.merc.keryx.app.presentation.home.NotificationAlerts

/**
 * Koin single behind the bell, its sheet, the alert snackbar and the host actions. A row's action
 * becomes [pendingAction] for the host ([PendingNotificationActionHost], or App for a Settings
 * tab), which clears it once handled.
 */
class NotificationCenterViewModel(
    private val notificationCenter: NotificationCenter,
    private val alerts: NotificationAlerts,
) {
    val items: StateFlow<List<AppNotification>> = notificationCenter.items

    private val _pendingAction = MutableStateFlow<PendingNotificationAction?>(null)
    val pendingAction: StateFlow<PendingNotificationAction?> = _pendingAction.asStateFlow()

    /** The newest alert not yet shown as a snackbar. */
    val alertToSurface: Flow<AppNotification?> = alerts.alertToSurface

    fun dismiss(id: String) = notificationCenter.dismiss(id)

    fun dismissAll() = notificationCenter.dismissAll()

    /** Hands [notification]'s action to the host; a notification without one asks nothing. */
    fun requestAction(notification: AppNotification) {
        val action = notification.action ?: return
        _pendingAction.value = PendingNotificationAction(notification.id, action)
    }

    fun clearPendingAction() {
        _pendingAction.value = null
    }

    /**
     * Runs the action of an alert whose snackbar action was tapped, as its row would; its listed
     * copy (the same [alertKey]), which may have replaced it meanwhile, stands in for it.
     */
    fun openAlert(tapped: AppNotification) {
        val alert = items.value.firstOrNull { it.alertKey() == tapped.alertKey() } ?: tapped
        (notificationRowAction(alert, { requestAction(alert) }, {}) ?: { requestAction(alert) })()
    }

    fun markAlertSurfaced(alert: AppNotification) = alerts.markSurfaced(alert)
}
