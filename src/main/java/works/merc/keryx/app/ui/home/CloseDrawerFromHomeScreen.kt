/*
 * Must run in a coroutine, because close() suspends while the drawer animates shut.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerState

/** Closes the navigation drawer. */
private class CloseDrawerFromHomeScreen(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
