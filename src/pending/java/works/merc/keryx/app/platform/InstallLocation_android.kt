/*
 * Builds the Android install description, in which only the kind varies: ANDROID_SIDELOADED when
 * isSelfUpdateCheckSupported accepts the installer and distribution, otherwise ANDROID_STORE.
 */
package works.merc.keryx.app.platform

import works.merc.keryx.app.core.isSelfUpdateCheckSupported

fun detectInstallLocation(): InstallLocation {
    val application = AndroidAppContext.application
    val installer = installerPackageName(application)
    val selfUpdate = isSelfUpdateCheckSupported(
        installer,
        distributionAllowsSelfUpdate(application),
    )
    // Android reports no app root or launcher path, and both flags are always false.
    return InstallLocation(
        kind = if (selfUpdate) InstallKind.ANDROID_SIDELOADED else InstallKind.ANDROID_STORE,
        appRoot = null,
        launcherPath = null,
        parentWritable = false,
        translocated = false,
    )
}
