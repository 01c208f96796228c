package works.merc.keryx.app.domain

/**
 * A release the self-updater decided to offer the user. Pure domain —
 * no platform type.
 *
 * [asset] may be null when there is no artifact for this update.
 */
data class AvailableUpdate(
    val version: String,
    val releaseUrl: String,
    val releaseNotes: String?,
    val asset: UpdateAsset?,
    /** How this update should be applied. */
    val plan: UpdatePlan,
    /** Defaults to whether [plan] can be installed. */
    val installable: Boolean = plan.isInstallable(),
)
