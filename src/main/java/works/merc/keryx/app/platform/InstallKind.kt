/*
 * Enumerates install variants for macOS, Windows, Linux and Android, plus DEVELOPMENT and UNKNOWN
 * values.
 */
package works.merc.keryx.app.platform

enum class InstallKind {
    MAC_APP_BUNDLE,
    WINDOWS_INSTALLED,
    WINDOWS_PORTABLE,
    LINUX_PACKAGE,
    LINUX_SNAP,
    LINUX_PORTABLE,
    ANDROID_SIDELOADED,
    ANDROID_STORE,
    DEVELOPMENT,
    UNKNOWN,
}
