package works.merc.keryx.app.domain

/**
 * The outcome of opening the system installer for a downloaded APK.
 */
sealed interface InstallLaunchResult {
    /** The installer was launched. */
    data object Launched : InstallLaunchResult

    /** The user has to confirm the install first. */
    data object AwaitingUserConsent : InstallLaunchResult

    /** The handoff couldn't start. [reason] explains why. */
    data class Failed(val reason: String) : InstallLaunchResult
}
