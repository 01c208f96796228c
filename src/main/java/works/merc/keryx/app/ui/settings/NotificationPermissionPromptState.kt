/*
 * Immutable flags describing the notification permission prompt, all false by default.
 */
package works.merc.keryx.app.ui.settings

data class NotificationPermissionPromptState(
    val homeChecked: Boolean = false,
    val explanationVisible: Boolean = false,
    val lastRequestDenied: Boolean = false,
)
