/*
 * The app's top-level screens and the navigator that holds the current one across configuration
 * changes.
 */
package works.merc.keryx.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

enum class Screen { Setup, Home }

/** Holds the screen on show; [replace] swaps it without keeping a back stack. */
class Navigator(initialScreen: Screen) {
    var current: Screen by mutableStateOf(initialScreen)
        private set

    fun replace(screen: Screen) {
        current = screen
    }
}

/** A [Navigator] that starts at [initialScreen] and keeps its screen across recreation. */
@Composable
fun rememberNavigator(initialScreen: Screen): Navigator =
    rememberSaveable(saver = Saver({ it.current.name }, { Navigator(Screen.valueOf(it)) })) {
        Navigator(initialScreen)
    }
