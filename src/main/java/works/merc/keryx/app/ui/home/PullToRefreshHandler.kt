/*
 * Wraps the view model's pull-to-refresh call as a callback lambda.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.presentation.home.HomeViewModel

internal fun pullToRefreshHandler(vm: HomeViewModel): () -> Unit = {
    vm.pullToRefresh()
}
