package works.merc.keryx.app.core

/** Installers that hand an APK over by hand (no store): an update from the release server can replace it. */
private val SIDELOAD_INSTALLERS = setOf(
    "com.android.packageinstaller",
    "com.google.android.packageinstaller",
    "com.android.shell",
)

/**
 * Whether this copy may check for and install its own updates: only when the distribution allows
 * it and no app store installed it (a store updates its own installs).
 */
fun isSelfUpdateCheckSupported(installer: String?, distributionAllowsSelfUpdate: Boolean): Boolean =
    distributionAllowsSelfUpdate && (installer == null || installer in SIDELOAD_INSTALLERS)
