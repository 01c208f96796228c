/*
 * Adjusts the home screen once, on its first measured layout. It moves focus to a pane that is
 * valid for the layout and may open the feed drawer. The shared initialPaneClamped flag keeps
 * later calls from repeating this work.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class HomeScreenInitialPaneClamp(
    private val boxScope: BoxWithConstraintsScope,
    private val layout: PaneLayout,
    private val vm: HomeViewModel,
    private val drawerState: DrawerState,
    private val initialPaneClamped: MutableState<Boolean>,
    private val focusedPane: MutableState<HomePane>,
    private val layoutVm: HomeLayoutViewModel,
) {
    suspend fun clampInitialPane() {
        // Runs only once, and only after the box has a measured width.
        if (initialPaneClamped.value || boxScope.maxWidth <= 0.dp) return

        // The flag is set before the drawer.open suspension, so any later call returns early, even
        // one made while the drawer is still animating.
        initialPaneClamped.value = true
        val clampedPane = initialPaneFor(layout, focusedPane.value)
        // The focus write is skipped when the pane already fits the layout.
        if (clampedPane != focusedPane.value) {
            setFocusedPane(layoutVm, focusedPane, clampedPane)
        }
        // Opening depends on the layout, the cloud connection state and whether any feed exists.
        if (shouldAutoOpenFeedDrawer(
                layout = layout,
                cloudConfigured = vm.cloudConnected.value,
                hasAnyFeed = vm.hasAnyFeed(),
            )
        ) {
            drawerState.open()
        }
    }
}
