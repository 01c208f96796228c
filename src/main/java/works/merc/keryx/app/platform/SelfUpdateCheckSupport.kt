package works.merc.keryx.app.platform

/** Whether this installation may check for and install its own updates. */
fun interface SelfUpdateCheckSupport {
    fun supported(): Boolean
}

/** True when the app was side-loaded from a distribution that allows self-update. */
val selfUpdateCheckSupported: Boolean
    get() = detectInstallLocation().kind == InstallKind.ANDROID_SIDELOADED
