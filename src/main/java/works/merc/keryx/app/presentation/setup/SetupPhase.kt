package works.merc.keryx.app.presentation.setup

/** Where the first-run setup stands: waiting for a choice, connecting a cloud, or after a failed connect. */
enum class SetupPhase {
    IDLE,
    CONNECTING,
    ERROR,
}
