/*
 * Wraps setFocusedPane as a (HomePane) -> Unit, so callers can pass pane changes as a plain
 * function value.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState

internal class HomeScreenFocusedPaneSetter(
    private val layoutVm: HomeLayoutViewModel,
    private val focusedPane: MutableState<HomePane>,
) : (HomePane) -> Unit {
    override fun invoke(pane: HomePane) {
        setFocusedPane(layoutVm, focusedPane, pane)
    }
}
