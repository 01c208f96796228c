package works.merc.keryx.app.platform

import android.os.Build

/**
 * These flags are fixed constants, so every Android device reports no native app menu, no macOS
 * and no system tray.
 */
actual val hasNativeAppMenu: Boolean = false

actual val isMacOs: Boolean = false

actual val hasSystemTray: Boolean = false

/**
 * Touch is always reported as primary; an attached mouse or keyboard does not change it.
 */
actual val isTouchPrimary: Boolean = true

actual val platformSupportsShare: Boolean = true

// Android 13 (API 33) and later show their own confirmation when something is copied
// to the clipboard.
actual val platformShowsOwnCopyConfirmation: Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

// The first ABI in the device's preference list decides the host architecture.
actual val hostArchitecture: HostArchitecture =
    when (Build.SUPPORTED_ABIS.firstOrNull()) {
        "arm64-v8a" -> HostArchitecture.ARM64
        "x86_64" -> HostArchitecture.X86_64
        else -> HostArchitecture.UNKNOWN
    }
