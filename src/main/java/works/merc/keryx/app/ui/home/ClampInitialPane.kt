package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import works.merc.keryx.app.presentation.home.HomeViewModel

/**
 * Once the box has a width, moves focus to the initial pane for the layout.
 * Opens the feed drawer when the layout, cloud state and feeds call for it.
 */
internal suspend fun clampInitialPane(
    boxScope: BoxWithConstraintsScope,
    layout: PaneLayout,
    vm: HomeViewModel,
    drawerState: DrawerState,
    initialPaneClamped: MutableState<Boolean>,
    focusedPane: MutableState<HomePane>,
    layoutVm: HomeLayoutViewModel,
) {
    // Runs at most once, and only after the box has measured a positive width, since the initial
    // pane depends on the layout.
    if (initialPaneClamped.value || boxScope.maxWidth <= 0.dp) return
    // The flag is set before the suspending drawer call, so a relaunch while it suspends cannot
    // repeat this work.
    initialPaneClamped.value = true
    val pane = initialPaneFor(layout, focusedPane.value)
    if (pane != focusedPane.value) {
        setFocusedPane(layoutVm, focusedPane, pane)
    }
    val cloudConnected = vm.cloudConnected.value
    if (shouldAutoOpenFeedDrawer(layout, cloudConnected, vm.hasAnyFeed())) {
        openDrawer(drawerState)
    }
}
