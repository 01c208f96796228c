package works.merc.keryx.app.ui.settings

/** What a step of the notification permission prompt asks the platform to do. */
sealed interface NotificationPermissionEffect {
    /** Show the system's request for the notification permission. */
    data object RequestPermission : NotificationPermissionEffect

    /** Open this app's notification page in the system settings. */
    data object OpenSystemSettings : NotificationPermissionEffect

    /** Store the notification setting as [enabled]. */
    data class SetEnabled(val enabled: Boolean) : NotificationPermissionEffect
}
