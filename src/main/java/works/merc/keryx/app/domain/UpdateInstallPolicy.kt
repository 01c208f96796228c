package works.merc.keryx.app.domain

import works.merc.keryx.app.platform.InstallKind
import works.merc.keryx.app.platform.InstallLocation

/**
 * The install kinds where Keryx can replace itself in place, provided the location allows it.
 * See [updatePlan] for the full per-kind decision.
 */
val SELF_REPLACE_INSTALL_KINDS: Set<InstallKind> = setOf(
    InstallKind.MAC_APP_BUNDLE,
    InstallKind.WINDOWS_PORTABLE,
    InstallKind.LINUX_PORTABLE,
)

/**
 * Whether a plan has something to offer the user to install.
 */
fun UpdatePlan.isInstallable(): Boolean = this is UpdatePlan.SelfReplace || this is UpdatePlan.RunInstaller

/**
 * Whether Keryx can install an Android APK update for [plan]: the plan must run an installer for an
 * Android APK asset, and the install-unknown-apps permission ([canRequestPackageInstalls]) must be
 * granted.
 */
fun canInstallAndroidApkUpdate(
    plan: UpdatePlan,
    canRequestPackageInstalls: Boolean,
): Boolean =
    plan is UpdatePlan.RunInstaller && plan.asset.kind == UpdateAssetKind.ANDROID_APK && canRequestPackageInstalls

/**
 * Whether this install's update decision is still waiting on its release asset: the [asset] is
 * missing, while with an asset [updatePlan] would install it ([UpdatePlan.SelfReplace] or
 * [UpdatePlan.RunInstaller]) for this [location].
 */
fun awaitsReleaseAsset(
    location: InstallLocation,
    asset: UpdateAsset?,
): Boolean =
    asset == null &&
        when (location.kind) {
            // These kinds get NotOffered or OpenReleasePage whatever the asset, so a missing asset
            // changes nothing for them.
            InstallKind.DEVELOPMENT, InstallKind.ANDROID_STORE, InstallKind.UNKNOWN,
            InstallKind.LINUX_PACKAGE, InstallKind.LINUX_SNAP -> false
            // This mirrors the MAC_APP_BUNDLE branch of updatePlan. Only an untranslocated bundle
            // with a writable parent would turn OpenReleasePage into SelfReplace once an asset
            // exists, so only then is the asset awaited.
            InstallKind.MAC_APP_BUNDLE -> !location.translocated && location.parentWritable
            InstallKind.WINDOWS_PORTABLE, InstallKind.LINUX_PORTABLE -> location.parentWritable
            // These kinds run an installer whenever an asset exists, so without one they always
            // wait.
            InstallKind.WINDOWS_INSTALLED, InstallKind.ANDROID_SIDELOADED -> true
        }

/**
 * The pure update-install policy. Resolves what to do for an [InstallLocation]:
 *
 * - [InstallKind.DEVELOPMENT], [InstallKind.UNKNOWN], [InstallKind.ANDROID_STORE] →
 *   [UpdatePlan.NotOffered] regardless of asset.
 * - [InstallKind.MAC_APP_BUNDLE] → [UpdatePlan.SelfReplace] when an asset is available, the bundle
 *   is not translocated and its parent directory is writable ([InstallLocation.parentWritable]);
 *   otherwise [UpdatePlan.OpenReleasePage].
 * - [InstallKind.LINUX_PORTABLE] / [InstallKind.WINDOWS_PORTABLE] → [UpdatePlan.SelfReplace] when an
 *   asset is available and the parent directory is writable, else [UpdatePlan.OpenReleasePage].
 * - Linux package / snap → [UpdatePlan.OpenReleasePage].
 * - [InstallKind.WINDOWS_INSTALLED] / [InstallKind.ANDROID_SIDELOADED] → [UpdatePlan.RunInstaller]
 *   when an asset is available, [UpdatePlan.OpenReleasePage] otherwise.
 */
fun updatePlan(location: InstallLocation, asset: UpdateAsset?): UpdatePlan =
    when (location.kind) {
        // The when has no else branch, so a new InstallKind fails to compile until both this and
        // awaitsReleaseAsset decide on it.
        InstallKind.DEVELOPMENT, InstallKind.UNKNOWN -> UpdatePlan.NotOffered
        InstallKind.MAC_APP_BUNDLE ->
            if (asset != null && !location.translocated && location.parentWritable) {
                UpdatePlan.SelfReplace(asset)
            } else {
                UpdatePlan.OpenReleasePage
            }
        InstallKind.LINUX_PORTABLE, InstallKind.WINDOWS_PORTABLE ->
            if (asset != null && location.parentWritable) UpdatePlan.SelfReplace(asset) else UpdatePlan.OpenReleasePage
        InstallKind.LINUX_PACKAGE, InstallKind.LINUX_SNAP ->
            UpdatePlan.OpenReleasePage
        InstallKind.WINDOWS_INSTALLED, InstallKind.ANDROID_SIDELOADED ->
            asset?.let { UpdatePlan.RunInstaller(it) } ?: UpdatePlan.OpenReleasePage
        InstallKind.ANDROID_STORE -> UpdatePlan.NotOffered
    }
