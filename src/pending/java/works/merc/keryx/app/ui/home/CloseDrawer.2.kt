package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerState

/**
 * Closes the drawer, suspending until [DrawerState.close] returns.
 */
suspend fun closeDrawer(drawerState: DrawerState) {
    // Must be called from a coroutine; code after this call runs only once the close has finished.
    drawerState.close()
}
