package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import works.merc.keryx.app.presentation.home.HomeViewModel

/**
 * Apply [layout] to the in-memory shell AND route a query-bar visibility
 * sync through [HomeViewModel.setSearchBarVisible] so Triple mode
 * always shows the query bar while narrower modes recompute it
 * from the live query.
 */
internal fun applyPaneLayout(
    layout: PaneLayout,
    vm: HomeViewModel,
    paneLayout: MutableState<PaneLayout>,
) {
    // Visibility uses the layout argument and the query at call time, so later query edits are not
    // reflected by this call.
    paneLayout.value = layout
    // Triple always shows the query bar; narrower modes show it only while
    // a query exists.
    vm.setSearchBarVisible(layout == PaneLayout.Triple || vm.searchQuery.value.isNotEmpty())
}
