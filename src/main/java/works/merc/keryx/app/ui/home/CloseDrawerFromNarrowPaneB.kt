/*
 * Suspends the calling coroutine while the bound drawer state animates to closed.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerState

private class CloseDrawerFromNarrowPaneB(private val drawerState: DrawerState) {
    suspend operator fun invoke() = drawerState.close()
}
