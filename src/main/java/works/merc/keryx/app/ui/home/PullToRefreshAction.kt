/*
 * Exposes the view model's pullToRefresh as a no-argument function value.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.presentation.home.HomeViewModel

private class PullToRefreshAction(private val viewModel: HomeViewModel) : () -> Unit {
    override operator fun invoke() = viewModel.pullToRefresh()
}
