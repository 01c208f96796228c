/*
 * Closes the bound drawer and suspends until the close animation completes.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerState

private class CloseDrawerFromNarrowPaneA(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
