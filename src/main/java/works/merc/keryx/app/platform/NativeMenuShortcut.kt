package works.merc.keryx.app.platform

import androidx.compose.ui.input.key.Key

/**
 * The key combination shown beside a menu item: [key] with the platform's command modifier
 * (Ctrl, or Cmd on macOS) when [command], and Shift when [shift].
 */
data class NativeMenuShortcut(
    val key: Key,
    val command: Boolean = false,
    val shift: Boolean = false,
)
