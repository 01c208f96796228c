package works.merc.keryx.app.domain

/**
 * Performs the platform step of an update.
 */
interface UpdateInstaller {
    /** Whether this installer can carry out [plan]. */
    fun canInstall(plan: UpdatePlan): Boolean

    /**
     * Installs [filePath] for [update] and returns the result of launching the install.
     */
    suspend fun install(filePath: String, update: AvailableUpdate): InstallLaunchResult
}
