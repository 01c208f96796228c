package works.merc.keryx.app.domain

/**
 * Whether an update check reached a conclusion about updates.
 */
enum class UpdateCheckOutcome {
    /** A release was evaluated. */
    CONCLUSIVE,

    /** No conclusion yet: the release is still awaiting its assets. */
    AWAITING_RELEASE,
}
