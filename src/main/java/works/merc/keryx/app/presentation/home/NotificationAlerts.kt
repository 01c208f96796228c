package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.update
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.alertKey
import works.merc.keryx.app.core.isAlert
import works.merc.keryx.app.domain.NotificationCenter

/**
 * The foreground alert queue over the [NotificationCenter]: the newest alert-level
 * notification (warning or error) that has not been surfaced yet, for the in-app snackbar.
 */
class NotificationAlerts(private val notificationCenter: NotificationCenter) {
    private val surfacedIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * The alert to surface next, or null when every alert has been surfaced. A coalesced copy of
     * the alert being surfaced (the same [alertKey]) is not a new alert, so its snackbar stays.
     */
    val alertToSurface: Flow<AppNotification?> =
        combine(notificationCenter.items, surfacedIds) { items, surfaced ->
            items.firstOrNull { it.level.isAlert() && it.id !in surfaced }
        }.distinctUntilChangedBy { it?.alertKey() }

    /**
     * Marks [notification] and its listed copies (the same [alertKey]) as surfaced; ids no longer
     * listed are forgotten.
     */
    fun markSurfaced(notification: AppNotification) {
        val items = notificationCenter.items.value
        val listed = items.mapTo(HashSet()) { it.id }
        val copies = items.filter { it.alertKey() == notification.alertKey() }.map { it.id }
        surfacedIds.update { surfaced -> (surfaced + copies).filterTo(HashSet()) { it in listed } }
    }
}
