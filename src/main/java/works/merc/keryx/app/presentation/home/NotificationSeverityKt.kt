/*
 * Sums up pending notifications for the bell. One function picks the most severe level through a
 * private rank, and the other maps the list to one of three tones. The tone decides ALERT through
 * isAlert, not through that rank.
 */
@file:JvmName("NotificationSeverityKt")

package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.isAlert

/** The most severe level among pending [items], or null when empty. ERROR outranks WARNING outranks INFO. */
internal fun highestNotificationLevel(items: List<AppNotification>): AppNotificationLevel? =
    items.maxByOrNull { severityRank(it.level) }?.level

/** Ordinal rank where higher is more severe — drives [highestNotificationLevel]'s pick. */
private fun severityRank(level: AppNotificationLevel): Int =
    when (level) {
        // maxByOrNull keeps the first item of the top rank, and equal ranks share a level, so the
        // returned level does not depend on order.
        AppNotificationLevel.INFO -> 0
        AppNotificationLevel.WARNING -> 1
        AppNotificationLevel.ERROR -> 2
    }

/** The bell's tone for [items] present. Empty reads QUIET; any alert level tips to ALERT. */
internal fun notificationBellTone(items: List<AppNotification>): NotificationBellTone =
    when {
        items.isEmpty() -> NotificationBellTone.QUIET
        // A single alert-level item is enough: three INFO items plus one alert-level item give
        // ALERT.
        items.any { it.level.isAlert() } -> NotificationBellTone.ALERT
        else -> NotificationBellTone.NOTICE
    }
