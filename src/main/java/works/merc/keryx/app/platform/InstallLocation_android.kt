/*
 * Builds the Android install description, in which only the kind varies: ANDROID_SIDELOADED when
 * isSelfUpdateCheckSupported accepts the installer and distribution, otherwise ANDROID_STORE.
 */
package works.merc.keryx.app.platform

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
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

/** Manifest meta-data flag; a store build sets it to false so updates come from the store only. */
private const val SELF_UPDATE_META_DATA = "works.merc.keryx.app.SELF_UPDATE"

/** The package that installed this app, or null when it was installed by hand (adb, a test host). */
internal fun installerPackageName(application: Application): String? =
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            application.packageManager.getInstallSourceInfo(application.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            application.packageManager.getInstallerPackageName(application.packageName)
        }
    }.getOrNull()

/** Whether this build's distribution allows self-update (true unless its manifest says otherwise). */
internal fun distributionAllowsSelfUpdate(application: Application): Boolean =
    application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
        .metaData?.getBoolean(SELF_UPDATE_META_DATA, true) ?: true
