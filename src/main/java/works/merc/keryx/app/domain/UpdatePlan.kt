package works.merc.keryx.app.domain

/** How an available update is applied to this install; decided by [updatePlan]. */
sealed interface UpdatePlan {
    /** This install is updated elsewhere (a store, a developer build): nothing is offered. */
    data object NotOffered : UpdatePlan

    /** The user updates by hand from the release page. */
    data object OpenReleasePage : UpdatePlan

    /** The app replaces its own files with [asset]. */
    data class SelfReplace(val asset: UpdateAsset) : UpdatePlan

    /** The platform installer installs [asset]. */
    data class RunInstaller(val asset: UpdateAsset) : UpdatePlan
}
