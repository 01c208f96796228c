/*
 * Applies a new pane layout, then recomputes whether the search bar is shown.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class HomeScreenPaneLayoutSearchBar(
    private val layout: PaneLayout,
    private val vm: HomeViewModel,
    private val paneLayout: MutableState<PaneLayout>,
) {
    fun updateSearchBarVisibility() {
        paneLayout.value = layout
        // The bar shows in Triple layout, or in any layout while a query is non-empty. Any other
        // layout with an empty query hides it.
        vm.setSearchBarVisible(layout == PaneLayout.Triple || vm.searchQuery.value.isNotEmpty())
    }
}
