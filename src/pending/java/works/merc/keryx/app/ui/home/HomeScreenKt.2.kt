package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import works.merc.keryx.app.platform.BackHandler
import works.merc.keryx.app.platform.PredictiveBackHandler
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost

// Helpers that run on input, drawer and back-navigation events, and the layout
// code that picks the pane arrangement for the home screen.
private fun handleSearchInput(
    input: HomeTextInput?,
    activeHome: HomePane,
    viewModel: HomeViewModel,
    scope: CoroutineScope,
    focus: FocusRequester,
    layout: HomeLayoutViewModel,
    activePaneState: MutableState<HomePane>,
    feedRows: List<FeedListRowSelection>,
    selectedFeedRow: State<FeedListRowSelection>,
    readerScrollHost: FallbackReaderScrollHost,
) {
    // While any text input is active, the key never reaches pane navigation below. Inputs other
    // than search are consumed without moving anything.
    if (input != null) {
        // Only the article search field hands the selection on; other text inputs keep the key.
        if (input == HomeTextInput.Search) {
            moveArticleSelectionFromSearchField(viewModel, focus, layout, activePaneState, 1)
        }
        return
    }
    // Steps forward by one in whichever pane is active. Only the reader scroll is launched in a
    // coroutine, so this returns before that scroll completes.
    when (activeHome) {
        HomePane.FeedList -> moveFeedSelection(feedRows, selectedFeedRow, viewModel, 1)
        HomePane.ArticleList -> viewModel.selectNext()
        HomePane.ArticleDetail -> scope.launch { readerScrollHost.scrollArticleHost(1) }
    }
}

/**
 * Each of these four helpers does nothing unless the reader pane is active. The reader call is
 * launched on the scope, so the caller returns before it finishes.
 */
private fun onArticleDetailCloseA(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        // Uses -1, the opposite direction of the +1 scroll in handleSearchInput.
        scope.launch { readerScrollHost.scrollArticleHost(-1) }
    }
}

private fun onArticleDetailCloseB(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        scope.launch { readerScrollHost.resetArticleHost() }
    }
}

private fun onArticleDetailCloseC(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        scope.launch { readerScrollHost.clearArticleHost() }
    }
}

private fun onArticleDetailCloseD(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        scope.launch { readerScrollHost.finishArticleHost() }
    }
}

/**
 * Open drawer: focus moves to the article list and the drawer closes in a coroutine. Closed
 * drawer: focus advances one pane to the right.
 */
private fun onDrawerOpened(
    drawerOpen: Boolean,
    scope: CoroutineScope,
    viewModel: HomeViewModel,
    layout: HomeLayoutViewModel,
    activePaneState: MutableState<HomePane>,
    drawerState: DrawerState,
) {
    if (drawerOpen) {
        setFocusedPane(layout, activePaneState, HomePane.ArticleList)
        scope.launch { drawerState.close() }
    } else {
        when (paneFromState(activePaneState)) {
            HomePane.FeedList -> {
                // An article is picked only if none is selected yet, so an existing selection
                // survives the move. With no articles, firstOrNull leaves the selection null and
                // focus still moves.
                if (viewModel.selectedArticle.value == null) {
                    viewModel.currentArticles().firstOrNull()?.let(viewModel::selectArticle)
                }
                setFocusedPane(layout, activePaneState, HomePane.ArticleList)
            }

            HomePane.ArticleList -> setFocusedPane(layout, activePaneState, HomePane.ArticleDetail)
            // The reader is the last pane, so there is nothing to advance to.
            HomePane.ArticleDetail -> {}
        }
    }
}

@Composable
private fun HomeMainContent(
    feedDragOverlayState: FeedDragOverlayState,
    viewModel: HomeViewModel,
    lastLayoutState: MutableState<PaneLayout?>,
    layout: HomeLayoutViewModel,
    drawerState: DrawerState,
    searchOpenState: State<Boolean>,
    readerController: ReaderBackController,
    paneLayoutState: MutableState<PaneLayout>,
    activePaneState: MutableState<HomePane>,
    backCountState: MutableState<Int>,
    swipeEndedState: State<Boolean>,
    swipeEndedPaneState: State<HomePane?>,
    readerScrollHostState: State<FallbackReaderScrollHost?>,
    activeHome: HomePane,
    drawerOpen: Boolean,
    feedAnchorState: MutableState<FeedAnchor?>,
    rowAnchorState: MutableState<RowAnchor?>,
    detailAnchorState: MutableState<DetailAnchor?>,
    density: Density,
    notificationViewModel: NotificationCenterViewModel,
    articleUrlCopier: ArticleUrlCopier,
    closeArticle: (HomePane) -> Unit,
    closeAndEnd: (HomePane) -> Unit,
    searchFocusRequester: FocusRequester,
    showAddFeedDialog: MutableState<Boolean>,
    pendingFollowingKeyboard: MutableState<Boolean>,
    pendingReaderOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    saveableStateHolder: SaveableStateHolder,
    searchTextInputRequest: State<HomeTextInput?>,
    detailSwipe: ArticleSwipeNavigation,
    safeArea: MutableState<EdgeInsets?>,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        HomeBoxContent(
            viewModel = viewModel,
            lastLayoutState = lastLayoutState,
            layout = layout,
            drawerState = drawerState,
            searchOpenState = searchOpenState,
            readerController = readerController,
            feedDragOverlayState = feedDragOverlayState,
            paneLayoutState = paneLayoutState,
            activePaneState = activePaneState,
            backCountState = backCountState,
            swipeEndedState = swipeEndedState,
            swipeEndedPaneState = swipeEndedPaneState,
            readerScrollHostState = readerScrollHostState,
            activeHome = activeHome,
            drawerOpen = drawerOpen,
            feedAnchorState = feedAnchorState,
            rowAnchorState = rowAnchorState,
            detailAnchorState = detailAnchorState,
            density = density,
            notificationViewModel = notificationViewModel,
            articleUrlCopier = articleUrlCopier,
            closeArticle = closeArticle,
            closeAndEnd = closeAndEnd,
            searchFocusRequester = searchFocusRequester,
            showAddFeedDialog = showAddFeedDialog,
            pendingFollowingKeyboard = pendingFollowingKeyboard,
            pendingReaderOpen = pendingReaderOpen,
            scope = scope,
            saveableStateHolder = saveableStateHolder,
            searchTextInputRequest = searchTextInputRequest,
            detailSwipe = detailSwipe,
            safeArea = safeArea,
            boxScope = this,
        )
    }
    // Emitted after the box, so it comes after all the panes in this parent.
    FeedDragGhost(feedDragOverlayState)
}

@Composable
private fun HomeBoxContent(
    viewModel: HomeViewModel,
    lastLayoutState: MutableState<PaneLayout?>,
    layout: HomeLayoutViewModel,
    drawerState: DrawerState,
    searchOpenState: State<Boolean>,
    readerController: ReaderBackController,
    feedDragOverlayState: FeedDragOverlayState,
    paneLayoutState: MutableState<PaneLayout>,
    activePaneState: MutableState<HomePane>,
    backCountState: MutableState<Int>,
    swipeEndedState: State<Boolean>,
    swipeEndedPaneState: State<HomePane?>,
    readerScrollHostState: State<FallbackReaderScrollHost?>,
    activeHome: HomePane,
    drawerOpen: Boolean,
    feedAnchorState: MutableState<FeedAnchor?>,
    rowAnchorState: MutableState<RowAnchor?>,
    detailAnchorState: MutableState<DetailAnchor?>,
    density: Density,
    notificationViewModel: NotificationCenterViewModel,
    articleUrlCopier: ArticleUrlCopier,
    closeArticle: (HomePane) -> Unit,
    closeAndEnd: (HomePane) -> Unit,
    searchFocusRequester: FocusRequester,
    showAddFeedDialog: MutableState<Boolean>,
    pendingFollowingKeyboard: MutableState<Boolean>,
    pendingReaderOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    saveableStateHolder: SaveableStateHolder,
    searchTextInputRequest: State<HomeTextInput?>,
    detailSwipe: ArticleSwipeNavigation,
    safeArea: MutableState<EdgeInsets?>,
    boxScope: BoxWithConstraintsScope,
) {
    // The layout is derived from the current width on every composition. The state copies below
    // are written only by effects, after composition.
    val resolvedLayout = paneLayoutFor(boxScope.maxWidth)
    // Rewrites paneLayoutState only when the resolved layout changes, not on every width change.
    LaunchedEffect(resolvedLayout) { paneLayoutState.value = resolvedLayout }
    val currentWidth = boxScope.maxWidth
    // Keyed on width, so lastLayoutState is rewritten on every width change, even when the layout
    // stays the same.
    LaunchedEffect(currentWidth) { lastLayoutState.value = resolvedLayout }
    // Reads the freshly resolved layout directly, since paneLayoutState may still hold the
    // previous value during this composition.
    val backAction = homeBackAction(
        resolvedLayout,
        paneFromState(activePaneState).ordinal + 1,
        isSearchOpen(searchOpenState),
    )
    // backAction is a single value, so at most one of the two back handlers below is enabled at
    // once. Both are off while the drawer is open.
    val closeSearchEnabled = backAction == HomeBackAction.CloseSearchBar && !drawerState.isOpen
    BackHandler(closeSearchEnabled) {
        goBack(viewModel, paneLayoutState, activePaneState, searchOpenState, backCountState, layout)
    }
    // Popping a pane also waits until isPopPaneReady accepts swipeEndedState. Gesture progress is
    // forwarded to readerController, not to goBack.
    val popPaneEnabled = backAction == HomeBackAction.PopPane && !drawerState.isOpen && isPopPaneReady(swipeEndedState)
    PredictiveBackHandler(popPaneEnabled) { progress -> readerController.handlePredictiveBack(progress) }
    // The triple layout has no modal drawer, and row selection is always shown.
    if (resolvedLayout == PaneLayout.Triple) {
        CompositionLocalProvider(LocalRowSelectionVisible provides true) {
            HomeTriplePanes(
                boxScope,
                swipeEndedPaneState,
                readerScrollHostState,
                viewModel,
                activeHome,
                drawerOpen,
                feedDragOverlayState,
                layout,
                feedAnchorState,
                rowAnchorState,
                detailAnchorState,
                density,
                notificationViewModel,
                articleUrlCopier,
                closeArticle,
                closeAndEnd,
                searchFocusRequester,
                activePaneState,
                showAddFeedDialog,
                pendingFollowingKeyboard,
                pendingReaderOpen,
            )
        }
    } else {
        // Same 1-based index as the back action, so the visible panes and the back behaviour agree
        // on the active pane.
        val panes = visiblePanes(resolvedLayout, paneFromState(activePaneState).ordinal + 1)
        // Drawer gestures only while no feed is dragged, and while the drawer is open or the reader pane is hidden.
        val swipeBackReady = feedDragOverlayState.item == null &&
            (drawerState.isOpen || !panes.contains(HomePane.ArticleDetail))
        ModalNavigationDrawer(
            drawerContent = {
                CompositionLocalProvider(LocalRowSelectionVisible provides true) {
                    HomeDrawerContent(
                        drawerState,
                        boxScope,
                        viewModel,
                        activeHome,
                        drawerOpen,
                        feedDragOverlayState,
                        feedAnchorState,
                        rowAnchorState,
                        detailAnchorState,
                        layout,
                        scope,
                        searchFocusRequester,
                        showAddFeedDialog,
                        pendingFollowingKeyboard,
                        pendingReaderOpen,
                        activePaneState,
                    )
                }
            },
            drawerState = drawerState,
            gesturesEnabled = swipeBackReady,
        ) {
            // Row selection is hidden only in the single-pane layout.
            CompositionLocalProvider(LocalRowSelectionVisible provides (resolvedLayout != PaneLayout.Single)) {
                HomeListContent(
                    panes,
                    boxScope,
                    saveableStateHolder,
                    readerController,
                    searchTextInputRequest,
                    activeHome,
                    drawerOpen,
                    viewModel,
                    layout,
                    notificationViewModel,
                    resolvedLayout,
                    scope,
                    drawerState,
                    searchOpenState,
                    feedAnchorState,
                    rowAnchorState,
                    detailAnchorState,
                    articleUrlCopier,
                    closeArticle,
                    closeAndEnd,
                    detailSwipe,
                    backCountState,
                    searchFocusRequester,
                    activePaneState,
                    paneLayoutState,
                    safeArea,
                )
            }
        }
    }
}
