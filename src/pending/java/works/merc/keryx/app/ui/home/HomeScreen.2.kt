package works.merc.keryx.app.ui.home

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost

// Focused home content: keyboard shortcuts, pane navigation and the reader scroll actions.
@Composable
private fun HomeFocusedContent(
    isWideLayout: Boolean,
    contentFocusRequester: FocusRequester,
    showRefreshActions: Boolean,
    keyboardShortcutsEnabled: Boolean,
    feedListViewModel: HomeViewModel,
    textInput: HomeTextInput?,
    panePolicy: HomeLayoutViewModel,
    selectedPane: HomePane,
    selectedFeedRowForList: State<FeedListRowSelection>,
    feedListRows: List<FeedListRowSelection>,
    coroutineScope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
    drawerState: DrawerState,
    pullRefreshResetKey: MutableState<Int>,
    detailReaderResetKey: MutableState<Int>,
    refreshingState: State<Boolean>,
    feedsState: State<List<Feeds>>,
    paneLayout: MutableState<PaneLayout>,
    focusedPane: MutableState<HomePane>,
    feedListDragOverlayState: FeedDragOverlayState,
    keyboardEngaged: MutableState<Boolean>,
    listResetKey: MutableState<Int>,
    navigationFeedState: State<FeedListState>,
    floatingReaderBackController: ReaderBackController,
    swipeGhostState: MutableState<SwipeGhostState>,
    wideLayoutSwipeProgress: State<WideLayoutSwipeProgress>,
    articleHiddenState: State<Boolean>,
    canOpenGuide: State<Boolean>,
    showReaderOverlay: Boolean,
    pendingReaderLocalImage: MutableState<PendingReaderLocalImage?>,
    pendingReaderYouTubeVideo: MutableState<PendingReaderYouTubeVideo?>,
    pendingReaderWebView: MutableState<PendingReaderWebView?>,
    density: Density,
    notificationViewModel: NotificationCenterViewModel,
    articleUrlCopier: ArticleUrlCopier,
    bottomActions: (ArticleBottomAction) -> Unit,
    screenActions: (HomeScreenAction) -> Unit,
    readerFocusRequested: MutableState<Boolean>,
    savedStateHolder: SaveableStateHolder,
    languageState: State<String>,
    navigationAdapter: ArticleSwipeNavigation,
    selectedGuideSessionId: MutableState<String?>,
) {
    // Insets padding comes before fillMaxSize, so the box fills what is left inside the horizontal
    // safe area. The focus requester is attached before focusable so it targets this node. The
    // shortcut handler sits below both so key events reach it while the box or a child has focus.
    Box(
        modifier = Modifier
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
            .fillMaxSize()
            .focusRequester(contentFocusRequester)
            .focusable()
            .homeKeyboardShortcuts(
                enabled = keyboardShortcutsEnabled,
                onBack = remember {
                    { feedListDragOverlayState.cancel() }
                },
                onSelectPrevious = remember(textInput, panePolicy, feedListViewModel, selectedPane, selectedFeedRowForList, feedListRows, coroutineScope, readerScrollHost) {
                    {
                        // Reuses the back-selection routine with a step of -1. focusedPane and
                        // contentFocusRequester are not remember keys. focusedPane is a state
                        // holder, so the lambda still reads its current value.
                        moveSelectionOnBack(
                            textInput = textInput,
                            selectedPane = selectedPane,
                            feedListViewModel = feedListViewModel,
                            coroutineScope = coroutineScope,
                            contentFocusRequester = contentFocusRequester,
                            panePolicy = panePolicy,
                            focusedPane = focusedPane,
                            feedListRows = feedListRows,
                            focusedFeedRow = selectedFeedRowForList,
                            readerScrollHost = readerScrollHost,
                        )
                    }
                },
                onSelectNext = remember(textInput, panePolicy, feedListViewModel, selectedPane, selectedFeedRowForList, feedListRows, coroutineScope, readerScrollHost) {
                    {
                        // Positional arguments, given in the same order as the named ones passed
                        // to moveSelectionOnBack above.
                        selectNextArticle(
                            textInput,
                            selectedPane,
                            feedListViewModel,
                            coroutineScope,
                            contentFocusRequester,
                            panePolicy,
                            focusedPane,
                            feedListRows,
                            selectedFeedRowForList,
                            readerScrollHost,
                        )
                    }
                },
                onHorizontal = remember(selectedPane, panePolicy) {
                    {
                        // Each press moves focus one pane toward the feed list, from detail to
                        // list to feeds.
                        when (selectedPane) {
                            // FeedList is the leftmost pane, so there is nowhere further to move.
                            HomePane.FeedList -> Unit
                            HomePane.ArticleList -> setFocusedPane(panePolicy, focusedPane, HomePane.FeedList)
                            HomePane.ArticleDetail -> setFocusedPane(panePolicy, focusedPane, HomePane.ArticleList)
                        }
                    }
                },
                onToggleFeedDrawer = remember(isWideLayout, panePolicy, coroutineScope, drawerState, feedListViewModel) {
                    {
                        // focusedPane is passed as its state holder, not its value, so the lambda
                        // can stay remembered without it as a key.
                        syncDrawerState(
                            isWideLayout,
                            coroutineScope,
                            feedListViewModel,
                            panePolicy,
                            focusedPane,
                            drawerState,
                        )
                    }
                },
                onSelectNextFeed = remember(feedListViewModel) { { feedListViewModel.selectNext() } },
                onSelectPreviousFeed = remember(feedListViewModel) { { feedListViewModel.selectPrevious() } },
                onRefresh = if (showRefreshActions) remember { { pullRefreshResetKey.value++ } } else null,
                onMarkRead = if (showRefreshActions) remember { { detailReaderResetKey.value++ } } else null,
                onFocusSearch = remember(feedListViewModel, panePolicy) {
                    { focusSearch(feedListViewModel, paneLayout, panePolicy, focusedPane) }
                },
                onReaderUp = remember(selectedPane, coroutineScope, readerScrollHost) {
                    { scrollReaderUp(selectedPane, coroutineScope, readerScrollHost) }
                },
                onReaderDown = remember(selectedPane, coroutineScope, readerScrollHost) {
                    { scrollReaderDown(selectedPane, coroutineScope, readerScrollHost) }
                },
                onReaderPageUp = remember(selectedPane, coroutineScope, readerScrollHost) {
                    { scrollReaderPageUp(selectedPane, coroutineScope, readerScrollHost) }
                },
                onReaderPageDown = remember(selectedPane, coroutineScope, readerScrollHost) {
                    { scrollReaderPageDown(selectedPane, coroutineScope, readerScrollHost) }
                },
                onEngageKeyboard = remember { { setKeyboardEngaged(keyboardEngaged, true) } },
                onPullToRefresh = if (
                    pullRefreshAvailable(
                        isTouchPrimary(),
                        isRefreshing(refreshingState),
                        feedsOf(feedsState).isEmpty(),
                    ) &&
                    articleListOnScreen(layoutState(paneLayout), currentPane(focusedPane), isWideLayout)
                ) {
                    // A bound reference remembered per view model, so the modifier gets the same
                    // callback across recompositions. Because the remember sits inside the if, the
                    // cached reference is dropped whenever the condition turns false and is
                    // rebuilt when it turns true again.
                    remember(feedListViewModel) { feedListViewModel::pullToRefresh }
                } else {
                    // With null the modifier receives no pull-to-refresh callback. The condition
                    // is checked again on every composition of this function.
                    null
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading keyboardEngaged.value here makes this provider recompose when the flag changes.
        // Descendants that read LocalKeyboardEngaged then see the new value. onEngageKeyboard is
        // what sets it to true.
        CompositionLocalProvider(
            LocalKeyboardEngaged provides keyboardEngaged.value,
        ) {
            // onRefresh and onMarkRead only increment pullRefreshResetKey and
            // detailReaderResetKey, for example from 3 to 4. The content below reacts to that
            // change, so these same state objects must be passed down here.
            renderHomeContent(
                feedDragOverlayState = feedListDragOverlayState,
                feedListViewModel = feedListViewModel,
                listResetKey = listResetKey,
                panePolicy = panePolicy,
                drawerState = drawerState,
                navigationFeedState = navigationFeedState,
                floatingReaderBackController = floatingReaderBackController,
                paneLayout = paneLayout,
                focusedPane = focusedPane,
                swipeGhostState = swipeGhostState,
                wideLayoutSwipeProgress = wideLayoutSwipeProgress,
                articleHiddenState = articleHiddenState,
                canOpenGuide = canOpenGuide,
                currentPane = selectedPane,
                readerVisualAttached = showReaderOverlay,
                pendingLocalImage = pendingReaderLocalImage,
                pendingYouTubeVideo = pendingReaderYouTubeVideo,
                pendingReaderWebView = pendingReaderWebView,
                density = density,
                notificationCenterViewModel = notificationViewModel,
                articleUrlCopier = articleUrlCopier,
                onBottomActionClick = bottomActions,
                onScreenAction = screenActions,
                contentFocusRequester = contentFocusRequester,
                readerFocusRequested = readerFocusRequested,
                pullRefreshResetKey = pullRefreshResetKey,
                articleReaderRefreshKey = detailReaderResetKey,
                coroutineScope = coroutineScope,
                savedStateHolder = savedStateHolder,
                languageState = languageState,
                navigationAdapter = navigationAdapter,
                selectedGuideSessionId = selectedGuideSessionId,
            )
        }
    }
}

/**
 * Handles onSelectPrevious. An active text input decides the action before the selected pane does.
 */
private fun moveSelectionOnBack(
    textInput: HomeTextInput?,
    selectedPane: HomePane,
    feedListViewModel: HomeViewModel,
    coroutineScope: CoroutineScope,
    contentFocusRequester: FocusRequester,
    panePolicy: HomeLayoutViewModel,
    focusedPane: MutableState<HomePane>,
    feedListRows: List<FeedListRowSelection>,
    focusedFeedRow: State<FeedListRowSelection>,
    readerScrollHost: FallbackReaderScrollHost,
) {
    // When textInput is non-null, the selected pane is ignored entirely.
    when (textInput) {
        null -> when (selectedPane) {
            // A step of -1 moves one row up in feedListRows.
            HomePane.FeedList -> moveFeedSelection(
                feedListRows,
                focusedFeedRow,
                feedListViewModel,
                -1,
            )
            HomePane.ArticleList -> feedListViewModel.selectPrevious()
            // awaitReaderScrollReset suspends, so it runs in coroutineScope. The key handler
            // returns before the reset completes.
            HomePane.ArticleDetail -> coroutineScope.launch {
                awaitReaderScrollReset(readerScrollHost)
            }
        }
        // The same -1 step, applied to the article selection while the search field holds input.
        HomeTextInput.SearchField -> moveArticleSelectionFromSearchField(
            feedListViewModel,
            contentFocusRequester,
            panePolicy,
            focusedPane,
            -1,
        )
        // Going back from the all-feeds row does nothing.
        HomeTextInput.AllFeedsRow -> Unit
    }
}
