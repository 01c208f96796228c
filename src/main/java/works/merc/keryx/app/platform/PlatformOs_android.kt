package works.merc.keryx.app.platform

import android.os.Build

/**
 * These flags are fixed constants, so every Android device reports no native app menu, no macOS
 * and no system tray.
 */
val hasNativeAppMenu: Boolean = false

fun isMacOs(): Boolean = false

val hasSystemTray: Boolean = false

/**
 * Touch is always reported as primary; an attached mouse or keyboard does not change it.
 */
fun isTouchPrimary(): Boolean = true

val platformSupportsShare: Boolean = true

// Android 13 (API 33) and later show their own confirmation when something is copied
// to the clipboard.
val platformShowsOwnCopyConfirmation: Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

// The first ABI in the device's preference list decides the host architecture.
val hostArchitecture: HostArchitecture =
    when (Build.SUPPORTED_ABIS.firstOrNull()) {
        "arm64-v8a" -> HostArchitecture.ARM64
        "x86_64" -> HostArchitecture.X86_64
        else -> HostArchitecture.UNKNOWN
    }
