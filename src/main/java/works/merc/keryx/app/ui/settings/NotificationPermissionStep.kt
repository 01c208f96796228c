/*
 * Pairs a prompt state with its resulting effects, none by default.
 */
package works.merc.keryx.app.ui.settings

data class NotificationPermissionStep(
    val state: NotificationPermissionPromptState,
    val effects: List<NotificationPermissionEffect> = emptyList(),
)
