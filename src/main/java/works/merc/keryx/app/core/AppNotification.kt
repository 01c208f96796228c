package works.merc.keryx.app.core

/** One entry of the in-app notification centre. */
data class AppNotification(
    val id: String,
    val level: AppNotificationLevel,
    val text: NotificationText,
    val createdAtEpochMillis: Long,
    val action: AppNotificationAction? = null,
)

enum class AppNotificationLevel { INFO, WARNING, ERROR }

/** Warnings and errors raise the bell's alert tone and the foreground snackbar. */
fun AppNotificationLevel.isAlert(): Boolean = this != AppNotificationLevel.INFO

/** What the notification's action button does. */
sealed interface AppNotificationAction {
    data class OpenUrl(val url: String) : AppNotificationAction
    data object ResetCloudData : AppNotificationAction
    data class ShowFeedDetail(val feedId: String) : AppNotificationAction
    data class ShowInfoDialog(val text: InfoDialogText) : AppNotificationAction
    data class ShowSettingsTab(val tabId: String) : AppNotificationAction
}

/**
 * Notifications with equal keys replace each other when added coalescing: the same message
 * for the same subject, at the same level.
 */
fun AppNotification.alertKey(): Any = Triple(level, text, action)
