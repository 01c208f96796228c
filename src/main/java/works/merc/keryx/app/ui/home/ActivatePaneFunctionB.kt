/*
 * Packs three fixed arguments into a (HomePane) -> Unit, so each call forwards them plus the pane
 * to activatePane.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private class ActivatePaneFunctionB(
    private val focusRequester: FocusRequester,
    private val layoutVm: HomeLayoutViewModel,
    private val focusedPane: MutableState<HomePane>,
) : (HomePane) -> Unit {
    override operator fun invoke(pane: HomePane) = activatePane(focusRequester, layoutVm, focusedPane, pane)
}
