/*
 * Builds a no-argument callback that forwards each call to goBack with the same view model, state
 * holders and layout view model.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import works.merc.keryx.app.presentation.home.HomeViewModel

/**
 * The holders are captured as objects, not their current values.
 */
internal fun goBackHandlerA(
    vm: HomeViewModel,
    paneLayout: MutableState<PaneLayout>,
    focusedPane: MutableState<HomePane>,
    searchBarVisible: State<Boolean>,
    articleReturnRipplePulse: MutableState<Int>,
    layoutVm: HomeLayoutViewModel,
): () -> Unit = {
    goBack(vm, paneLayout, focusedPane, searchBarVisible, articleReturnRipplePulse, layoutVm)
}
