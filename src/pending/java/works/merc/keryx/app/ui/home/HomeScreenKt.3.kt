package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.presentation.home.HomeViewModel

/**
 * Fills the drawer sheet with the feed list. The list counts as entered only while it holds focus
 * and the application is active.
 */
@Composable
private fun ColumnScope.drawerSheetContent(
    homeViewModel: HomeViewModel,
    homeLayoutViewModel: HomeLayoutViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    focusedPane: HomePane,
    applicationActive: Boolean,
    feedDragState: FeedDragOverlayState,
    showAddFeed: MutableState<Boolean>,
    addFeedInitialUrl: MutableState<String?>,
    clipboardPrefilledUrl: MutableState<String?>,
    rootFocusRequester: FocusRequester,
    focusedPaneState: MutableState<HomePane>,
    feedInput: MutableState<HomeTextInput>,
    feedScrollIndex: MutableState<Int>,
    feedScrollOffset: MutableState<Int>,
) {
    // Scroll index and offset are read here as plain values, so a change to either recomposes the
    // feed list at the new position.
    FeedListPane(
        homeViewModel = homeViewModel,
        entered = focusedPane == HomePane.FeedList && applicationActive,
        feedDragState = feedDragState,
        onReturnFocusToRoot = { returnKeyboardFocusToRoot(rootFocusRequester) },
        onAddFeed = { openAddFeed(showAddFeed, addFeedInitialUrl, clipboardPrefilledUrl) },
        onFeedInputChange = { feedInput.value = it },
        feedScrollIndex = feedScrollIndex.value,
        feedScrollOffset = feedScrollOffset.value,
        // Selecting a feed in the drawer sheet moves focus to the article list
        // and closes the drawer.
        onDrawerSelect = {
            setFocusedPane(homeLayoutViewModel, focusedPaneState, HomePane.ArticleList)
            scope.launch { drawerState.close() }
        },
    )
}

/**
 * Lays out the visible panes of a narrow layout in a [NarrowPaneRow].
 */
@Composable
private fun BoxWithConstraintsScope.narrowPaneContent(
    panes: List<HomePane>,
    layout: PaneLayout,
    homeViewModel: HomeViewModel,
    homeLayoutViewModel: HomeLayoutViewModel,
    notificationCenterViewModel: NotificationCenterViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    focusedPane: HomePane,
    applicationActive: Boolean,
    showAddFeed: MutableState<Boolean>,
    addFeedInitialUrl: MutableState<String?>,
    clipboardPrefilledUrl: MutableState<String?>,
    rootFocusRequester: FocusRequester,
    focusedPaneState: MutableState<HomePane>,
    feedListFocusTarget: MutableState<HomePane?>,
    backHandlerPulse: MutableState<Int>,
    readerBackActive: State<Boolean>,
    drawerGesturesEnabled: State<Boolean>,
    searchInput: MutableState<HomeTextInput>,
    paneEntries: SaveableStateHolder,
    articleBackController: ReaderBackController,
    articleUrlCopier: ArticleUrlCopier,
    onArticleReadyForUnreadFallback: (ArticleListRow) -> Unit,
    onArticleShown: (Articles) -> Unit,
    swipeNavigation: ArticleSwipeNavigation,
) {
    // maxWidth is the incoming constraint width of the enclosing BoxWithConstraints, so pane
    // widths follow the space actually given to this row.
    val paneAvailableWidth = maxWidth
    val detailModifier = Modifier.fillMaxSize()
    // The reader-back flag is read now, but the gesture is passed as a lambda so NarrowPaneRow
    // reads articleBackController.gesture when it needs it rather than a value fixed at this
    // composition.
    NarrowPaneRow(
        panes,
        paneAvailableWidth,
        detailModifier,
        paneEntries,
        readerBackActive.value,
        { articleBackController.gesture },
    ) { pane, paneModifier ->
        paneContent(
            pane = pane,
            modifier = paneModifier,
            focusedPane = focusedPane,
            applicationActive = applicationActive,
            homeViewModel = homeViewModel,
            homeLayoutViewModel = homeLayoutViewModel,
            notificationCenterViewModel = notificationCenterViewModel,
            layout = layout,
            scope = scope,
            drawerState = drawerState,
            drawerGesturesEnabled = drawerGesturesEnabled,
            showAddFeed = showAddFeed,
            addFeedInitialUrl = addFeedInitialUrl,
            clipboardPrefilledUrl = clipboardPrefilledUrl,
            articleUrlCopier = articleUrlCopier,
            onArticleReadyForUnreadFallback = onArticleReadyForUnreadFallback,
            onArticleShown = onArticleShown,
            visiblePanes = panes,
            swipeNavigation = swipeNavigation,
            backHandlerPulse = backHandlerPulse,
            readerBackActive = readerBackActive,
            rootFocusRequester = rootFocusRequester,
            focusedPaneState = focusedPaneState,
            feedListFocusTarget = feedListFocusTarget,
            searchInput = searchInput,
        )
    }
}

/**
 * Renders `pane` to the composition.
 */
@Composable
private fun paneContent(
    pane: HomePane,
    modifier: Modifier,
    focusedPane: HomePane,
    applicationActive: Boolean,
    homeViewModel: HomeViewModel,
    homeLayoutViewModel: HomeLayoutViewModel,
    notificationCenterViewModel: NotificationCenterViewModel,
    layout: PaneLayout,
    scope: CoroutineScope,
    drawerState: DrawerState,
    drawerGesturesEnabled: State<Boolean>,
    showAddFeed: MutableState<Boolean>,
    addFeedInitialUrl: MutableState<String?>,
    clipboardPrefilledUrl: MutableState<String?>,
    articleUrlCopier: ArticleUrlCopier,
    onArticleReadyForUnreadFallback: (ArticleListRow) -> Unit,
    onArticleShown: (Articles) -> Unit,
    visiblePanes: List<HomePane>,
    swipeNavigation: ArticleSwipeNavigation,
    backHandlerPulse: MutableState<Int>,
    readerBackActive: State<Boolean>,
    rootFocusRequester: FocusRequester,
    focusedPaneState: MutableState<HomePane>,
    feedListFocusTarget: MutableState<HomePane?>,
    searchInput: MutableState<HomeTextInput>,
) {
    when (pane) {
        // A narrow layout hosts the feed list in the drawer sheet, so the panes handed to
        // NarrowPaneRow must never include FeedList; reaching this branch is a programming error
        // and throws.
        HomePane.FeedList ->
            error("The feed list is a drawer at a narrow PaneLayout, never a NarrowPaneRow pane.")
        HomePane.ArticleList -> {
            // Focus alone is not enough; the list is entered only while the application is also
            // active.
            val entered = focusedPane == HomePane.ArticleList && applicationActive
            // Both states are read during composition, so the list pane recomposes whenever the
            // pulse counter or the reader-back flag changes.
            val backPulse = readerBackListPulse(backHandlerPulse.value, readerBackActive.value)
            ArticleListPane(
                homeViewModel = homeViewModel,
                entered = entered,
                onActivate = {
                    activatePane(
                        rootFocusRequester,
                        homeLayoutViewModel,
                        focusedPaneState,
                        HomePane.ArticleList,
                    )
                },
                modifier = modifier,
                notificationCenterViewModel = notificationCenterViewModel,
                onNavigateRight = {
                    if (layout == PaneLayout.Single) {
                        setFocusedPane(homeLayoutViewModel, focusedPaneState, HomePane.ArticleDetail)
                    }
                },
                onOpenDrawer = { scope.launch { drawerState.open() } },
                onBackAtRoot = articleListBackHandler(
                    homeViewModel = homeViewModel,
                    feedListFocusTarget = feedListFocusTarget,
                    focusedPaneState = focusedPaneState,
                    drawerGesturesEnabled = drawerGesturesEnabled,
                    backHandlerPulse = backHandlerPulse,
                    homeLayoutViewModel = homeLayoutViewModel,
                ),
                onAddFeed = { openAddFeed(showAddFeed, addFeedInitialUrl, clipboardPrefilledUrl) },
                onSearchInputChange = { searchInput.value = it },
                onNavigateUp = {
                    setFocusedPane(homeLayoutViewModel, focusedPaneState, HomePane.FeedList)
                },
                backPulse = backPulse,
                onCopyUrl = { row: ArticleListRow -> articleUrlCopier.copy(row.url, row.id) },
                onOpenInBrowser = { row: ArticleListRow -> openInBrowserIfAllowed(row.url) },
                onArticleReadyForUnreadFallback = onArticleReadyForUnreadFallback,
            )
        }

        // The detail pane always receives copy and browser actions; only its root back action
        // depends on which panes are visible.
        HomePane.ArticleDetail ->
            ArticleDetailPane(
                homeViewModel = homeViewModel,
                modifier = modifier,
                onActivate = {
                    activatePane(
                        rootFocusRequester,
                        homeLayoutViewModel,
                        focusedPaneState,
                        HomePane.ArticleDetail,
                    )
                },
                copyPulse = articleUrlCopier.pulse,
                onCopyUrl = { article: Articles -> articleUrlCopier.copy(article.url, article.id) },
                onOpenInBrowser = { article: Articles -> openInBrowserIfAllowed(article.url) },
                onArticleShown = onArticleShown,
                onBackAtRoot = if (HomePane.ArticleList in visiblePanes) {
                    // With the article list visible beside the detail, the detail pane gets no
                    // root back action and back handling is left to the list pane's onBackAtRoot.
                    null
                } else {
                    // Only installed when no article list pane is visible to go back to.
                    articleDetailBackHandler(
                        homeViewModel = homeViewModel,
                        feedListFocusTarget = feedListFocusTarget,
                        focusedPaneState = focusedPaneState,
                        drawerGesturesEnabled = drawerGesturesEnabled,
                        backHandlerPulse = backHandlerPulse,
                        homeLayoutViewModel = homeLayoutViewModel,
                    )
                },
                swipeNavigation = swipeNavigation,
            )
    }
}
