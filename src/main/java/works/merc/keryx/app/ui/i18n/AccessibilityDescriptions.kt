/*
 * Supplies localized screen-reader strings for Compose: checked and unchecked states, and a spoken
 * alert level for notifications. The row name is built on the level description, so a name is
 * returned only for error or warning with a positive count, and callers get null otherwise.
 */
package works.merc.keryx.app.ui.i18n

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.accessibility_checked
import works.merc.keryx.app.resources.accessibility_unchecked
import works.merc.keryx.app.resources.home_notifications_alert_accessible_name
import works.merc.keryx.app.resources.notification_level_error
import works.merc.keryx.app.resources.notification_level_warning

@Composable
fun checkedStateDescription(): String =
    stringResource(Res.string.accessibility_checked)

@Composable
fun uncheckedStateDescription(): String =
    stringResource(Res.string.accessibility_unchecked)

@Composable
fun notificationAlertStateDescription(level: AppNotificationLevel?): String? =
    when (level) {
        null -> null
        AppNotificationLevel.ERROR -> stringResource(Res.string.notification_level_error)
        AppNotificationLevel.WARNING -> stringResource(Res.string.notification_level_warning)
        // Info, like a missing level, gives no description, so nothing is announced.
        AppNotificationLevel.INFO -> null
    }

@Composable
fun notificationRowAlertAccessibleName(count: Int, level: AppNotificationLevel?): String? {
    // For example, count 3 with WARNING fills the resource with 3 and the warning text, while
    // count 0 gives null even for ERROR.
    val levelText = notificationAlertStateDescription(level) ?: return null
    return if (count > 0) {
        stringResource(Res.string.home_notifications_alert_accessible_name, count, levelText)
    } else {
        null
    }
}
