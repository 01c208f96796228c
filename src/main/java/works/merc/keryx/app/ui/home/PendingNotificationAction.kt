/*
 * Holds a notification action together with the id of its notification, which may be null.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.core.AppNotificationAction

data class PendingNotificationAction(
    val notificationId: String?,
    val action: AppNotificationAction,
)
