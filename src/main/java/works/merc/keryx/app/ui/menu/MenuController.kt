package works.merc.keryx.app.ui.menu

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import works.merc.keryx.app.ui.navigation.Screen

/**
 * Carries app-menu commands to the screens (one process-wide instance). Every collector of
 * [commands] gets each command sent while it collects, once; a command sent with no collector is
 * dropped. The screens publish [currentScreen] and [feedListKeysActive] for the menu's state.
 */
class MenuController {
    private val commandFlow = MutableSharedFlow<MenuCommand>(extraBufferCapacity = 16)

    val commands: SharedFlow<MenuCommand> = commandFlow.asSharedFlow()

    val currentScreen = MutableStateFlow(Screen.Home)

    /** Whether the feed list owns the rename and delete keys right now. */
    val feedListKeysActive = MutableStateFlow(false)

    fun send(command: MenuCommand) {
        commandFlow.tryEmit(command)
    }
}
