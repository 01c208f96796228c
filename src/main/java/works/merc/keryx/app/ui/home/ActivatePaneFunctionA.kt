/*
 * Binds the focus requester, layout view model and focused-pane state into a function that needs
 * only the pane.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class ActivatePaneFunctionA(
    private val focusRequester: FocusRequester,
    private val layoutVm: HomeLayoutViewModel,
    private val focusedPane: MutableState<HomePane>,
) : (HomePane) -> Unit {
    override operator fun invoke(pane: HomePane) = activatePane(focusRequester, layoutVm, focusedPane, pane)
}
