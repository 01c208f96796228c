/*
 * Acts as a flow collector that passes each emitted list of strings, unchanged, to
 * HomeViewModel.markArticlesSeen, making one call per emission.
 */
package works.merc.keryx.app.ui.home

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.presentation.home.HomeViewModel

private class MarkArticlesSeenCollector(private val vm: HomeViewModel) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        vm.markArticlesSeen(value)
    }
}
