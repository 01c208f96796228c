@file:JvmName("NotificationCenterKt")

package works.merc.keryx.app.domain

import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.NotificationText

/**
 * Builds an [AppNotification] with a fresh id from [IdGenerator].
 */
fun newNotification(
    level: AppNotificationLevel,
    text: NotificationText,
    nowMillis: Long,
    action: AppNotificationAction? = null,
): AppNotification = AppNotification(
    id = IdGenerator.newId(),
    level = level,
    text = text,
    createdAtEpochMillis = nowMillis,
    action = action,
)
