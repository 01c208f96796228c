package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerState

/**
 * Opens the feed drawer.
 */
internal suspend fun openDrawer(drawerState: DrawerState) {
    // Suspends until the open animation ends; throws CancellationException if interrupted.
    drawerState.open()
}
