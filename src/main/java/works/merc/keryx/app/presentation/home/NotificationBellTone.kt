package works.merc.keryx.app.presentation.home

/**
 * The bell's at-a-glance severity.
 */
internal enum class NotificationBellTone {
    /** No pending items. */
    QUIET,

    /** Pending items, none of them at an alert level. */
    NOTICE,

    /** At least one pending item is at an alert level. */
    ALERT,
}
