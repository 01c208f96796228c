package works.merc.keryx.app.ui.home

import androidx.compose.material3.DrawerDefaults
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Which layout is used for a given available width. */
fun paneLayoutFor(availableWidth: Dp): PaneLayout =
    when {
        // Checked widest first and inclusive, so exactly 916dp gives Triple and exactly 528dp
        // gives Dual.
        availableWidth >= 916.dp -> PaneLayout.Triple
        availableWidth >= 528.dp -> PaneLayout.Dual
        else -> PaneLayout.Single
    }

/**
 * Whether the feed list lives in a slide-out drawer for [layout], as opposed to
 * a fixed pane.
 */
fun feedListIsDrawer(layout: PaneLayout): Boolean = layout != PaneLayout.Triple

/**
 * Which pane owns keyboard input. Always mirrors [focusedPane] except while the
 * feed drawer is open: then focus is forced onto the feed list pane.
 */
fun keyboardPaneFor(
    focusedPane: HomePane,
    feedDrawerOpen: Boolean,
): HomePane = if (feedDrawerOpen) HomePane.FeedList else focusedPane

/**
 * Whether the feed list should respond to item-navigation keys. Only when the
 * feed list owns keyboard input, and only while no text field is focused.
 */
fun feedListItemKeysActive(
    keyboardPane: HomePane,
    textInputFocused: Boolean,
): Boolean = keyboardPane == HomePane.FeedList && !textInputFocused

/**
 * Tri-pane widths: feed list and article list get their configured sizes.
 * When the space is too narrow for the configured sizes, what remains is
 * distributed proportionally above each pane's own minimum (180/240dp).
 * Pure — unit-testable.
 */
fun triplePaneWidths(
    availableForPanes: Dp,
    feedPreference: Dp,
    articlePreference: Dp,
): TriplePaneWidths {
    val feedMin = 180.dp
    val articleMin = 240.dp
    // Clamped at zero so a width below 420dp never gives a negative scale. Both panes then get
    // their minimums, and their sum can exceed availableForPanes.
    val flexible = (availableForPanes - feedMin - articleMin).coerceAtLeast(0.dp)
    // A preference below a pane's minimum adds nothing, so that pane gets exactly its minimum.
    val feedFlex = (feedPreference - feedMin).coerceAtLeast(0.dp)
    val articleFlex = (articlePreference - articleMin).coerceAtLeast(0.dp)
    val totalFlex = feedFlex + articleFlex
    // Shrinking happens only when the preferences don't fit. The totalFlex check prevents dividing
    // by zero. Example: 600dp available with preferences 300/400 gives flexible 180 and totalFlex
    // 280, so the scale is about 0.643 and the widths are about 257/343dp.
    val scale = if (totalFlex > flexible && totalFlex > 0.dp) flexible / totalFlex else 1f
    return TriplePaneWidths(feedMin + feedFlex * scale, articleMin + articleFlex * scale)
}

/**
 * Elastic article-list width for the Dual layout: the available width minus
 * 280dp, kept between 240dp and 360dp.
 * Pure — unit-testable.
 */
fun dualPaneArticleListWidth(availableWidth: Dp): Dp =
    (availableWidth - 280.dp).coerceIn(
        240.dp,
        360.dp,
    )

/**
 * The feed-list drawer sheet's width for [availableWidth]: the full width
 * minus [endInset], clamped to `[0, maxWidth]`. Pure — unit-testable.
 */
fun drawerSheetWidth(
    availableWidth: Dp,
    endInset: Dp = 56.dp,
    maxWidth: Dp = DrawerDefaults.MaximumDrawerWidth,
): Dp = (availableWidth - endInset).coerceIn(0.dp, maxWidth)

/** The pane rendered first, given [saved] as the persisted record. */
fun initialPaneFor(
    layout: PaneLayout,
    saved: HomePane,
): HomePane =
    when (layout) {
        // Only Triple restores the saved pane. Narrower layouts always start on the article list.
        PaneLayout.Triple -> saved
        else -> HomePane.ArticleList
    }

/** The pane that hosts feed details: the article list when the feed list is a drawer. */
fun paneForFeedDetail(layout: PaneLayout): HomePane =
    if (feedListIsDrawer(layout)) HomePane.ArticleList else HomePane.FeedList

/**
 * Whether the feed-list drawer should open automatically: only on layouts where
 * the feed list is a drawer, only when no cloud backend is configured, and only
 * when there are no feeds yet.
 */
fun shouldAutoOpenFeedDrawer(
    layout: PaneLayout,
    cloudConfigured: Boolean,
    hasAnyFeed: Boolean,
): Boolean = feedListIsDrawer(layout) && !cloudConfigured && !hasAnyFeed

/**
 * Which panes appear on the current screen, ordered from leftmost to rightmost.
 * [depth] is the pane stack's size — a count, not an ordinal index.
 */
@Suppress("MagicNumber")
fun visiblePanes(
    layout: PaneLayout,
    depth: Int,
): List<HomePane> =
    when (layout) {
        PaneLayout.Triple -> listOf(HomePane.FeedList, HomePane.ArticleList, HomePane.ArticleDetail)
        PaneLayout.Dual -> listOf(HomePane.ArticleList, HomePane.ArticleDetail)
        PaneLayout.Single -> {
            // ArticleDetail's ordinal is 2, so depth 3 or more shows the detail and depths 1–2
            // show the article list.
            val articleDetailDepth = (HomePane.ArticleDetail.ordinal + 1)
            listOf(if (depth >= articleDetailDepth) HomePane.ArticleDetail else HomePane.ArticleList)
        }
    }

/** Whether the article list is visible, i.e. rendered and not covered by the feed drawer. */
fun articleListOnScreen(
    layout: PaneLayout,
    focusedPane: HomePane,
    feedDrawerOpen: Boolean,
): Boolean = !feedDrawerOpen && HomePane.ArticleList in visiblePanes(layout, focusedPane.ordinal + 1)

/** Whether Back can pop one pane off the stack and change what is visible. */
fun canNavigateBack(
    layout: PaneLayout,
    depth: Int,
): Boolean = depth > 1 && visiblePanes(layout, depth - 1) != visiblePanes(layout, depth)

/**
 * What one Back keypress does on the home screen. Closing the search bar comes
 * first, but only when the feed list is a drawer and the article list is
 * rendered; otherwise Back pops a pane if that changes what is visible.
 */
fun homeBackAction(
    layout: PaneLayout,
    depth: Int,
    searchBarOpen: Boolean,
): HomeBackAction =
    when {
        // With Single at depth 3 the detail covers the list, so Back pops the pane instead of
        // closing the search.
        searchBarOpen &&
            feedListIsDrawer(layout) &&
            HomePane.ArticleList in visiblePanes(layout, depth) -> HomeBackAction.CloseSearchBar
        // Only Single changes visible panes with depth, so Triple and Dual never pop.
        canNavigateBack(layout, depth) -> HomeBackAction.PopPane
        else -> HomeBackAction.None
    }

/**
 * Whether returning to the article list from article detail should flash its
 * row highlight. Only the single-pane layout replaces the content area with a
 * full-screen detail pane, so only there does the return need signalling.
 */
fun shouldFlashReturnedArticle(
    layout: PaneLayout,
    fromPane: HomePane,
): Boolean = layout == PaneLayout.Single && fromPane == HomePane.ArticleDetail
