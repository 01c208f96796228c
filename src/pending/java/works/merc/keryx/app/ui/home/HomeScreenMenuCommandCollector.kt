/*
 * Dispatches menu commands to the home screen's handlers, passing each one the Compose state, view
 * models and copy callbacks it needs. Collect a Flow<MenuCommand> into this object. Each emit maps
 * one command to a top-level helper.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.ui.menu.MenuCommand

/**
 * Every field is state or a callback owned by the home screen. This class reads and writes them
 * but creates none of its own.
 */
internal class HomeScreenMenuCommandCollector(
    private val showAddFeed: MutableState<Boolean>,
    private val addFeedInitialUrl: MutableState<String?>,
    private val addFeedOpenToken: MutableState<Int>,
    private val vm: HomeViewModel,
    private val paneLayout: MutableState<PaneLayout>,
    private val layoutVm: HomeLayoutViewModel,
    private val focusedPane: MutableState<HomePane>,
    private val copyArticleRowUrl: (ArticleListRow) -> Unit,
    private val copyUrl: (String) -> Unit,
    private val feeds: State<List<Feeds>>,
) : FlowCollector<MenuCommand> {
    override suspend fun emit(command: MenuCommand) {
        // Any MenuCommand not listed here falls into the else branch and is ignored.
        when (command) {
            MenuCommand.AddFeed -> openAddFeed(showAddFeed, addFeedInitialUrl, addFeedOpenToken)
            MenuCommand.FocusSearch -> focusSearch(vm, paneLayout, layoutVm, focusedPane)
            MenuCommand.OpenInBrowser -> openSelectedInBrowser(vm)
            MenuCommand.CopyUrl -> copySelectedUrl(vm, copyArticleRowUrl)
            // Both link-copy commands share one helper. They differ only in the selector, which
            // picks the feed's url or its site_url.
            MenuCommand.CopyFeedUrl -> copySelectedFeedLink(copyUrl, vm, feeds) { it.url }
            MenuCommand.CopySiteUrl -> copySelectedFeedLink(copyUrl, vm, feeds) { it.site_url }
            else -> Unit
        }
    }
}
