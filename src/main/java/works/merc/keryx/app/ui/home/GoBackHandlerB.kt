/*
 * Returns a lambda that calls goBack with all six arguments unchanged each time it is invoked.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import works.merc.keryx.app.presentation.home.HomeViewModel

/**
 * Building the lambda does nothing; goBack runs only when the returned lambda is called.
 */
internal fun goBackHandlerB(
    vm: HomeViewModel,
    paneLayout: MutableState<PaneLayout>,
    focusedPane: MutableState<HomePane>,
    searchBarVisible: State<Boolean>,
    articleReturnRipplePulse: MutableState<Int>,
    layoutVm: HomeLayoutViewModel,
): () -> Unit = {
    goBack(vm, paneLayout, focusedPane, searchBarVisible, articleReturnRipplePulse, layoutVm)
}
