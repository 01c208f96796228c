package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerState

/**
 * Closes the feed drawer.
 */
internal suspend fun closeDrawer(drawerState: DrawerState) {
    // Suspends until the close animation ends; throws CancellationException if interrupted.
    drawerState.close()
}
