/*
 * Opens the bound drawer and suspends until the drawer state finishes opening.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerState

private class OpenDrawerFromNarrowPane(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.open()
}
