/*
 * Returns a collector that routes each menu command to one home-screen helper, handing on the
 * state holders and view models it received. Two when blocks check the command in turn: first feed
 * adding and search focus, then commands on the selected article. Each listed command sits in one
 * block only, so it runs one helper; other commands fall to the empty else branches and are
 * ignored.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.Clipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.ui.menu.MenuCommand

/**
 * Dispatches menu commands to the home screen's actions. Commands not
 * handled here are ignored.
 */
internal fun HomeMenuCommandCollector(
    showAddFeed: MutableState<Boolean>,
    addFeedInitialUrl: MutableState<String>,
    addFeedOpenToken: MutableState<Int>,
    vm: HomeViewModel,
    paneLayout: MutableState<PaneLayout>,
    layoutVm: HomeLayoutViewModel,
    focusedPane: MutableState<HomePane>,
    urlCopier: ArticleUrlCopier,
    feeds: State<List<Feeds>>,
    // Scope used for the clipboard writes of the feed/site URL copies.
    scope: CoroutineScope,
    clipboard: Clipboard,
): FlowCollector<MenuCommand> =
    FlowCollector { cmd ->
        when (cmd) {
            MenuCommand.AddFeed -> openAddFeed(showAddFeed, addFeedInitialUrl, addFeedOpenToken)
            MenuCommand.FocusSearch -> focusSearch(vm, paneLayout, layoutVm, focusedPane)
            else -> {}
        }
        // Selection-scoped article commands.
        when (cmd) {
            MenuCommand.OpenInBrowser -> openSelectedInBrowser(vm)
            MenuCommand.CopyUrl -> copySelectedUrl(vm, urlCopier)
            // Feed and site URL copies take the feeds list, scope and clipboard, while the article
            // URL copy goes through urlCopier.
            MenuCommand.CopyFeedUrl -> copySelectedFeedUrl(vm, feeds, scope, clipboard)
            MenuCommand.CopySiteUrl -> copySelectedFeedSiteUrl(vm, feeds, scope, clipboard)
            else -> {}
        }
    }
