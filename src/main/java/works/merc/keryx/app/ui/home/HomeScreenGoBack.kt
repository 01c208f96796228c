/*
 * Packages the home screen's back navigation as a no-argument function object. It binds the view
 * models and Compose state holders that goBack reads and updates.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class HomeScreenGoBack(
    private val vm: HomeViewModel,
    private val paneLayout: MutableState<PaneLayout>,
    private val focusedPane: MutableState<HomePane>,
    private val searchBarVisible: State<Boolean>,
    private val articleReturnRipplePulse: MutableState<Int>,
    private val layoutVm: HomeLayoutViewModel,
) : () -> Unit {
    override fun invoke() {
        // The holders are passed as State objects, so goBack sees their values at call time.
        goBack(vm, paneLayout, focusedPane, searchBarVisible, articleReturnRipplePulse, layoutVm)
    }
}
