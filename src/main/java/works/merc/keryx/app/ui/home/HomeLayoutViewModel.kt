/*
 * The home screen's layout state that outlives the composition: the focused pane and the widths
 * the user dragged the two list panes to in the three-pane layout.
 */
package works.merc.keryx.app.ui.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import works.merc.keryx.app.presentation.home.resolveInitialHomePane

/** Default widths, in dp, of the feed list and article list panes. */
private const val DEFAULT_FEED_LIST_WIDTH = 260.0
private const val DEFAULT_ARTICLE_LIST_WIDTH = 360.0

/** Koin single holding the pane focus and the resizable pane widths (in dp). */
class HomeLayoutViewModel {
    private var savedPane: String? = null

    /**
     * The pane focused on the screen's first composition. The view model restores neither the
     * filter nor the article, so this resolves to the feed list.
     */
    val initialFocusedPane: HomePane
        get() = HomePane.valueOf(resolveInitialHomePane(savedPane, filterRestored = false, articleRestored = false).name)

    private val _feedListPaneWidth = MutableStateFlow(DEFAULT_FEED_LIST_WIDTH)
    val feedListPaneWidth: StateFlow<Double> = _feedListPaneWidth.asStateFlow()

    private val _articleListPaneWidth = MutableStateFlow(DEFAULT_ARTICLE_LIST_WIDTH)
    val articleListPaneWidth: StateFlow<Double> = _articleListPaneWidth.asStateFlow()

    fun setFocusedPane(pane: HomePane) {
        savedPane = pane.name
    }

    fun setFeedListPaneWidth(width: Double) {
        _feedListPaneWidth.value = width
    }

    fun setArticleListPaneWidth(width: Double) {
        _articleListPaneWidth.value = width
    }
}
