/*
 * Builds the main reader screen and routes keyboard, menu, back and notification events into one
 * shared set of pane-focus and layout state. HomeScreen collects state from the view models and
 * keeps focus, text input, drawer, add-feed and scroll-request state in Compose state holders. It
 * passes these down through HomeScreenContent, HomeFocusedContent and HomeBoxContent.
 * HomeBoxContent resolves a PaneLayout from the measured width and either lays out three resizable
 * panes in a row or puts the feed list in a modal drawer beside a narrower pane row. Every pane
 * change goes through setFocusedPane, which updates local state and reports the change to
 * HomeLayoutViewModel. Counters for the add-feed dialog, the back ripple and list scrolling are
 * raised by one per request, so a repeated request with the same payload still registers as new.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.platform.BackHandler
import works.merc.keryx.app.platform.ClipboardEntries
import works.merc.keryx.app.platform.PredictiveBackHandler
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.buildOrderedFeedListRows
import works.merc.keryx.app.presentation.home.hasUsableUrl
import works.merc.keryx.app.presentation.home.nextFeedListRow
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_cancel
import works.merc.keryx.app.resources.common_ok
import works.merc.keryx.app.resources.notification_detail_title
import works.merc.keryx.app.resources.notification_snackbar_action
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_action
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_message
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_title
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost
import works.merc.keryx.app.ui.article.LocalFallbackReaderScrollHost
import works.merc.keryx.app.ui.common.KeryxAlertDialog
import works.merc.keryx.app.ui.i18n.infoDialogText
import works.merc.keryx.app.ui.menu.MenuCommand
import works.merc.keryx.app.ui.menu.MenuController
import works.merc.keryx.app.ui.i18n.resolveNotificationText
import works.merc.keryx.app.ui.navigation.AddFeedRequests
import works.merc.keryx.app.ui.navigation.Screen

/**
 * Main reader screen: hosts the feed list, article list and reader panes, the add-feed
 * dialog, the foreground alert snackbar and pending notification actions.
 */
@Composable
fun HomeScreen() {
    // The view models and the menu controller are resolved from Koin, and the collectAsState calls
    // below subscribe this composition to their flows.
    val model = koinInject<HomeViewModel>()
    val layoutModel = koinInject<HomeLayoutViewModel>()
    val notificationModel = koinInject<NotificationCenterViewModel>()
    val menuController = koinInject<MenuController>()
    // The values kept as State objects rather than delegated with `by` are handed down whole, so
    // each callee reads `.value` when it runs and only the code that reads a value recomposes when
    // it changes.
    val feeds = model.feeds.collectAsState()
    val searchActive = model.searchActive.collectAsState()
    val searchBarVisible = model.searchBarVisible.collectAsState()
    val tags by model.tags.collectAsState()
    val folders by model.folders.collectAsState()
    val collapsedFolderIds by model.collapsedFolderIds.collectAsState()
    val expandedTagIds by model.expandedTagIds.collectAsState()
    val feedTagMap by model.feedTagMap.collectAsState()
    val selectedRowInstance = model.selectedRowInstance.collectAsState()
    val feedListPaneWidth = layoutModel.feedListPaneWidth.collectAsState()
    val articleListPaneWidth = layoutModel.articleListPaneWidth.collectAsState()

    // rememberSaveable keeps the dialog's visibility, its prefill text and its open token across
    // recreation, so an open add-feed dialog comes back with the same content.
    val showAddFeedDialog = rememberSaveable { mutableStateOf(false) }
    val addFeedInitialUrl = rememberSaveable { mutableStateOf("") }
    // Used as the key around AddFeedDialog. Each call to openAddFeed raises it by one, which makes
    // Compose drop the old dialog state and build a new one.
    val addFeedOpenToken = rememberSaveable { mutableStateOf(0) }

    // Open the add-feed dialog with a URL forwarded from another screen.
    // `release()` consumes the pending request for this screen.
    val addFeedRequests = koinInject<AddFeedRequests>()
    val pendingAddFeedUrl by addFeedRequests.pending.collectAsState()
    // Keyed on the pending value, so the effect runs again each time another screen forwards a
    // URL. A null result from release means nothing is waiting for Home, and the dialog stays as
    // it is.
    LaunchedEffect(pendingAddFeedUrl) {
        val pending = addFeedRequests.release(Screen.Home)
        if (pending != null) {
            // A non-empty URL refills and reopens the dialog even when it is already showing. An
            // empty one is ignored while the dialog is open.
            openAddFeed(showAddFeedDialog, addFeedInitialUrl, addFeedOpenToken, pending)
        }
    }

    // Remembered without keys, so there is one drag overlay for the lifetime of HomeScreen. The
    // feed list panes, the drag ghost and the Escape shortcut all share it; the Escape shortcut
    // cancels a drag.
    val dragOverlayState = remember { FeedDragOverlayState() }
    val fallbackReaderScrollHost = remember { FallbackReaderScrollHost() }

    // A snackbar host exists only on touch-primary devices. Otherwise it is null: no popup host is
    // composed, ForegroundAlertSnackbar returns at once, and the URL copier gets no host.
    val snackbarHostState = if (isTouchPrimary()) remember { SnackbarHostState() } else null
    // The id lambda reads selectedArticle when a copy runs, so it always names the current article
    // rather than the one selected when this was composed.
    val copyArticleUrl = rememberArticleUrlCopier(snackbarHostState) { model.selectedArticle.value?.id }
    val shareArticle = rememberArticleSharer()
    // The wrapper is rebuilt only when the sharer changes. With no sharer the callback is null,
    // and every pane then receives onShare = null.
    val shareRowCallback: ((ArticleListRow) -> Unit)? = remember(shareArticle) {
        shareArticle?.let { sharer -> { row: ArticleListRow -> sharer.share(row.url, row.title) } }
    }
    // Only the narrow layouts pass this to the article detail pane; the three-pane detail pane
    // gets no swipe navigation.
    val swipeNavigation = rememberArticleSwipeNavigation(model)
    val articleReturnRipplePulse = remember { mutableStateOf(0) }
    val articleListScrollTarget = remember { mutableStateOf(0) }
    val articleListScrollRequestId = remember { mutableStateOf(0) }
    // Attached to the focusable root box in HomeFocusedContent, not to the article list. It is
    // requested once on first composition and again on every pane activation, so the shortcut
    // handler keeps receiving keys.
    val articleListFocusRequester = remember { FocusRequester() }
    // Uses plain remember, so the focused pane starts again from layoutModel.initialFocusedPane
    // after recreation.
    val focusedPane = remember { mutableStateOf(layoutModel.initialFocusedPane) }
    // Passed to NarrowPaneRow as paneEntries, so each narrow pane can keep its saveable state
    // while it is out of the row.
    val paneStateHolder = rememberSaveableStateHolder()
    // Starts closed. The drawer is used only where the feed list is not laid out as a pane.
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Two text-input slots; the first non-null one is the active text input.
    val textInput = remember { mutableStateOf<HomeTextInput?>(null) }
    // The search field callbacks write textInput, and the feed list's onTextInputChange writes
    // this fallback. For example, when both hold a value, the search slot wins.
    val fallbackTextInput = remember { mutableStateOf<HomeTextInput?>(null) }
    val activeTextInput = textInput.value ?: fallbackTextInput.value
    // Shortcut gating below uses this flag. While it is true, Up and Down go to handlers that
    // respect the input instead of moving list selection.
    val textInputActive = activeTextInput != null

    // Starts as Triple until HomeBoxContent measures its width and hands the resolved layout to
    // applyPaneLayout along with this state.
    val paneLayout = remember { mutableStateOf(PaneLayout.Triple) }
    // Saved across recreation so the initial pane is clamped only once. transientFlag below is
    // plain remember and starts false again after recreation.
    val persistedFlag = rememberSaveable { mutableStateOf(false) }
    val isWindowFocused = LocalWindowInfo.current.isWindowFocused
    // Shortcuts only run while the window has focus and no text input is active.
    val shortcutsActive = isWindowFocused && !textInputActive
    // Set to true only through onKeyboardEngaged in HomeFocusedContent, and nothing here sets it
    // back to false.
    val transientFlag = remember { mutableStateOf(false) }
    // True only when the current layout makes the feed list a drawer and that drawer is open. In
    // any layout where the feed list is a pane, this is false whatever drawerState holds.
    val feedDrawerOpen = feedListIsDrawer(paneLayout.value) && drawerState.isOpen
    // The pane that keyboard shortcuts act on. It is derived from the focused pane and the drawer
    // state, and it is passed on as selectedPane and activeHome.
    val keyboardPane = keyboardPaneFor(focusedPane.value, feedDrawerOpen)
    val feedListKeysActive = feedListItemKeysActive(keyboardPane, textInputActive)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val density = LocalDensity.current

    // Only the keys listed rebuild the lambda. paneLayout, focusedPane and the ripple counter are
    // remembered MutableState objects whose identity never changes, so the lambda reads their
    // current values when called.
    val rawGoBack = remember(searchBarVisible, model, layoutModel) {
        {
            goBack(model, paneLayout, focusedPane, searchBarVisible, articleReturnRipplePulse, layoutModel)
        }
    }
    // rememberUpdatedState lets the long-lived controller below always call the newest goBack
    // without being rebuilt.
    val currentGoBack by rememberUpdatedState(rawGoBack)
    // Drives the reader's back gesture and falls back to the latest goBack.
    val readerBackController = remember(scope) {
        // Rebuilt only if the coroutine scope changes. Its onBack goes through currentGoBack, so a
        // finished back gesture runs the latest goBack.
        ReaderBackController(scope = scope, onBack = { currentGoBack() })
    }
    val showsListBehind = remember(readerBackController) {
        // derivedStateOf makes readers recompose only when this boolean flips, not on every change
        // inside the gesture state.
        derivedStateOf { readerBackController.gesture.showsListBehind }
    }
    val acceptsNewGesture = remember(readerBackController) {
        derivedStateOf { readerBackController.gesture.acceptsNewGesture }
    }

    // Publish whether the feed list currently owns its item keys.
    LaunchedEffect(feedListKeysActive) {
        // The effect runs again on each change of the key, so the menu controller always holds the
        // current value when deciding on rename and unsubscribe.
        menuController.feedListKeysActive.value = feedListKeysActive
    }

    // Recomputed only when one of the six inputs changes. moveFeedSelection steps through this
    // ordered list for Up and Down in the feed list.
    val orderedFeedListRows = remember(
        tags,
        folders,
        feeds.value,
        collapsedFolderIds,
        expandedTagIds,
        feedTagMap,
    ) {
        buildOrderedFeedListRows(
            tags,
            folders,
            feeds.value,
            collapsedFolderIds,
            expandedTagIds,
            feedTagMap,
        )
    }

    // Runs the menu commands emitted by the menu controller.
    LaunchedEffect(Unit) {
        // Started once with Unit and collects for as long as HomeScreen is composed. Mutable
        // inputs are passed as state holders so each command reads current values. Plain objects
        // such as copyArticleUrl, scope and clipboard are the ones from the first composition,
        // because the effect never restarts.
        menuController.commands.collect(
            HomeMenuCommandCollector(
                showAddFeedDialog,
                addFeedInitialUrl,
                addFeedOpenToken,
                model,
                paneLayout,
                layoutModel,
                focusedPane,
                copyArticleUrl,
                feeds,
                scope,
                clipboard,
            ),
        )
    }

    // WindowInsets(0) makes the scaffold report zero padding. Horizontal safe-drawing insets are
    // applied instead on the root box in HomeFocusedContent.
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        content = { innerPadding ->
            HomeScreenContent(
                snackbarHostState = snackbarHostState,
                fallbackReaderScrollHost = fallbackReaderScrollHost,
                articleListFocusRequester = articleListFocusRequester,
                feedListKeysActive = feedListKeysActive,
                feedDrawerOpen = feedDrawerOpen,
                model = model,
                textInputActive = textInputActive,
                activeTextInput = activeTextInput,
                layoutModel = layoutModel,
                keyboardPane = keyboardPane,
                selectedRowInstance = selectedRowInstance,
                orderedFeedListRows = orderedFeedListRows,
                scope = scope,
                drawerState = drawerState,
                articleListScrollTarget = articleListScrollTarget,
                articleListScrollRequestId = articleListScrollRequestId,
                searchActive = searchActive,
                feeds = feeds,
                paneLayout = paneLayout,
                focusedPane = focusedPane,
                dragOverlayState = dragOverlayState,
                transientFlag = transientFlag,
                persistedFlag = persistedFlag,
                searchBarVisible = searchBarVisible,
                readerBackController = readerBackController,
                articleReturnRipplePulse = articleReturnRipplePulse,
                acceptsNewGesture = acceptsNewGesture,
                feedListPaneWidth = feedListPaneWidth,
                articleListPaneWidth = articleListPaneWidth,
                shortcutsActive = shortcutsActive,
                showAddFeedDialog = showAddFeedDialog,
                addFeedInitialUrl = addFeedInitialUrl,
                addFeedOpenToken = addFeedOpenToken,
                density = density,
                notificationModel = notificationModel,
                copyArticleUrl = copyArticleUrl,
                shareRow = shareRowCallback,
                textInput = textInput,
                paneStateHolder = paneStateHolder,
                showsListBehind = showsListBehind,
                swipeNavigation = swipeNavigation,
                fallbackTextInput = fallbackTextInput,
                innerPadding = innerPadding,
            )
        }
    )

    if (snackbarHostState != null) {
        // focusable = false keeps the snackbar popup from taking keyboard focus away from the root
        // box. dismissOnClickOutside = false keeps it showing when the user clicks elsewhere.
        Popup(
            alignment = Alignment.BottomCenter,
            properties = PopupProperties(
                focusable = false,
                dismissOnClickOutside = false,
            ),
        ) {
            SnackbarHost(hostState = snackbarHostState)
        }
    }

    // Called even without a host; the function returns early on null. It is keyed on window focus
    // so alerts wait until the window is focused.
    ForegroundAlertSnackbar(
        notifVm = notificationModel,
        hostState = snackbarHostState,
        windowFocused = isWindowFocused,
    )

    if (showAddFeedDialog.value) {
        // A new open token recreates the dialog with fresh state.
        key(addFeedOpenToken.value) {
            // Both callbacks only hide the dialog. The saved prefill text stays until the next
            // openAddFeed call overwrites it.
            AddFeedDialog(
                model,
                feeds.value,
                { showAddFeedDialog.value = false },
                { showAddFeedDialog.value = false },
                addFeedInitialUrl.value,
            )
        }
    }

    // Pane changes from notification actions go through setFocusedPane, so the layout view model
    // is told about them as well.
    PendingNotificationActionHost(
        vm = model,
        notifVm = notificationModel,
        layout = paneLayout.value,
        onFocusPane = { pane -> setFocusedPane(layoutModel, focusedPane, pane) },
    )
}

/**
 * These extension setters write their receiver into the given state. A write outside composition
 * schedules recomposition of every reader of that state.
 */
private fun Boolean.setAddFeedOpen(state: MutableState<Boolean>) {
    state.value = this
}

private fun Int.setAddFeedRequestCount(state: MutableState<Int>) {
    state.value = this
}

private fun Int.setBackFlashCount(state: MutableState<Int>) {
    state.value = this
}

private fun Int.setScrollRequestCount(state: MutableState<Int>) {
    state.value = this
}

private fun Int.setFocusRequestCount(state: MutableState<Int>) {
    state.value = this
}

private fun Boolean.setArticleListExpanded(state: MutableState<Boolean>) {
    state.value = this
}

private fun Boolean.setFeedListExpanded(state: MutableState<Boolean>) {
    state.value = this
}

/**
 * Open the add-feed dialog with [prefillUrl] (or empty). Does nothing when the
 * dialog is already open and no URL is given; otherwise bumps [requestCount].
 */
internal fun openAddFeed(
    state: MutableState<Boolean>,
    searchText: MutableState<String>,
    requestCount: MutableState<Int>,
    prefillUrl: String = "",
) {
    // Example: the dialog is open with typed text and a menu command asks to open it without a
    // URL. The function returns here, and the typed text and dialog state are kept.
    val open = state.value
    if (open && prefillUrl.isEmpty()) return
    // Opening a closed dialog without a URL clears any earlier prefill, because the empty default
    // is written here.
    searchText.value = prefillUrl
    (requestCount.value + 1).setAddFeedRequestCount(requestCount)
    // The token is raised before the dialog is shown, so when it appears it is keyed on the new
    // value and starts with fresh state.
    true.setAddFeedOpen(state)
}

internal fun setFocusedPane(
    layoutViewModel: HomeLayoutViewModel,
    state: MutableState<HomePane>,
    pane: HomePane,
) {
    // A request for the pane that is already focused returns here, so the view model is not told
    // twice about the same pane.
    if (pane == state.value) return
    state.value = pane
    // The local state is written first, so this composition sees the new pane whatever the view
    // model does with it.
    layoutViewModel.setFocusedPane(pane)
}

/**
 * Returns the result of requestFocus; callers ignore it.
 */
private fun FocusRequester.returnKeyboardFocusToRoot(): Boolean = requestFocus()

internal fun activatePane(
    focusRequester: FocusRequester,
    layoutViewModel: HomeLayoutViewModel,
    state: MutableState<HomePane>,
    pane: HomePane,
) {
    // Focus moves back to the root box before the pane changes, so the box's shortcut handler
    // receives the next key events rather than a child that held focus.
    focusRequester.returnKeyboardFocusToRoot()
    setFocusedPane(layoutViewModel, state, pane)
}

/**
 * From the search field: return focus to the root, focus the article list,
 * and step the selection backwards for a negative [direction], else forwards.
 */
private fun moveArticleSelectionFromSearchField(
    homeViewModel: HomeViewModel,
    focusRequester: FocusRequester,
    layoutViewModel: HomeLayoutViewModel,
    state: MutableState<HomePane>,
    direction: Int,
) {
    // Focus leaves the search field for the root box first, so later arrow keys act on the article
    // list rather than the field.
    focusRequester.returnKeyboardFocusToRoot()
    setFocusedPane(layoutViewModel, state, HomePane.ArticleList)
    // Only the sign counts. onUp passes -1 and onDown passes 1; zero would step forwards.
    if (direction < 0) {
        homeViewModel.selectPrevious()
    } else {
        homeViewModel.selectNext()
    }
}

/**
 * Back: close the search bar, or step to the previous pane (bumping the
 * returned-article flash count when the layout asks for it).
 */
internal fun goBack(
    homeViewModel: HomeViewModel,
    paneLayout: MutableState<PaneLayout>,
    currentPane: MutableState<HomePane>,
    searchBarVisible: State<Boolean>,
    readerBackFlashRequestCount: MutableState<Int>,
    layoutViewModel: HomeLayoutViewModel,
) {
    // ordinal + 1 turns the zero-based pane ordinal into a count starting at one before handing it
    // to homeBackAction, together with the layout and search bar visibility.
    when (homeBackAction(paneLayout.value, currentPane.value.ordinal + 1, searchBarVisible.value)) {
        HomeBackAction.CloseSearchBar -> {
            homeViewModel.setSearchBarVisible(false)
            return
        }
        HomeBackAction.PopPane -> {
            // Checked before the pane changes, so it sees the pane being left. When true it raises
            // the ripple counter that the article list reads.
            if (shouldFlashReturnedArticle(paneLayout.value, currentPane.value)) {
                (readerBackFlashRequestCount.value + 1).setBackFlashCount(readerBackFlashRequestCount)
            }
            // Steps to the previous HomePane entry. From the first entry i is -1, and focus stays
            // where it is.
            val i = currentPane.value.ordinal - 1
            if (i >= 0) setFocusedPane(layoutViewModel, currentPane, HomePane.entries[i])
        }
        HomeBackAction.None -> Unit
    }
}

internal fun moveFeedSelection(
    visibleRows: List<FeedListRowSelection>,
    selectionState: State<FeedListRowSelection?>,
    homeViewModel: HomeViewModel,
    direction: Int,
) {
    // nextFeedListRow returns null when there is no row to move to, for example past either end or
    // with an empty list. In that case nothing is selected.
    val selection =
        nextFeedListRow(
            selectionState.value,
            visibleRows,
            direction,
        ) ?: return
    // The chosen row is passed along with its filter.
    homeViewModel.selectFilter(selection.filter, selection)
}

/** Open the selected article's URL in the browser, if allowed. */
internal fun openSelectedInBrowser(homeViewModel: HomeViewModel) {
    // With no selected article a null URL is passed on; openInBrowserIfAllowed decides what to do
    // with it.
    openInBrowserIfAllowed(homeViewModel.selectedArticle.value?.url)
}

/** Copy the selected article's URL. */
internal fun copySelectedUrl(
    homeViewModel: HomeViewModel,
    urlCopier: ArticleUrlCopier,
) {
    // With nothing selected no copy happens. Otherwise the URL and id go to the copier, which may
    // also show a snackbar.
    val article = homeViewModel.selectedArticle.value ?: return
    urlCopier.copy(article.url, article.id)
}

/**
 * Show the search bar, focus the pane that holds it (the feed list in the
 * triple layout, else the article list), then request focus for the field.
 */
internal fun focusSearch(
    homeViewModel: HomeViewModel,
    paneLayout: MutableState<PaneLayout>,
    layoutViewModel: HomeLayoutViewModel,
    currentPane: MutableState<HomePane>,
) {
    homeViewModel.setSearchBarVisible(true)
    // For example, in the Triple layout the search bar belongs to the feed list pane, so FeedList
    // gets focus; in any other layout ArticleList does.
    setFocusedPane(layoutViewModel, currentPane, if (paneLayout.value == PaneLayout.Triple) HomePane.FeedList else HomePane.ArticleList)
    // The bar is made visible before the focus request, within the same call.
    homeViewModel.requestSearchFocus()
}

/** Copy the selected feed's URL, if it is usable. */
internal fun copySelectedFeedUrl(
    homeViewModel: HomeViewModel,
    feedState: State<List<Feeds>>,
    scope: CoroutineScope,
    clipboard: Clipboard,
) {
    // Each guard returns quietly: no feed filter, no matching feed, no URL, or a URL that
    // hasUsableUrl rejects. No message is shown in any of these cases.
    val feed = homeViewModel.selectedFeeds(feedState) ?: return
    val url = feed.url ?: return
    if (!hasUsableUrl(url)) return
    // setClipEntry is a suspend call, so it runs in the given scope and this function returns
    // before the copy completes.
    scope.launch { clipboard.setClipEntry(ClipboardEntries.ofText(url)) }
}

/** Copy the selected feed's site URL, if it is usable. */
internal fun copySelectedFeedSiteUrl(
    homeViewModel: HomeViewModel,
    feedState: State<List<Feeds>>,
    scope: CoroutineScope,
    clipboard: Clipboard,
) {
    // The same guards as copySelectedFeedUrl, applied to site_url instead of url.
    val feed = homeViewModel.selectedFeeds(feedState) ?: return
    val siteUrl = feed.site_url ?: return
    if (!hasUsableUrl(siteUrl)) return
    scope.launch { clipboard.setClipEntry(ClipboardEntries.ofText(siteUrl)) }
}

/** The feed picked by the current feed filter, if any. */
private fun HomeViewModel.selectedFeeds(feedState: State<List<Feeds>>): Feeds? {
    // Any filter that is not ArticleFilter.Feed gives null, so the feed copy commands do nothing
    // for other filters.
    val feedFilter = filter.value as? ArticleFilter.Feed ?: return null
    // A feed id that no longer appears in the collected feeds also gives null.
    return feedState.value.firstOrNull { it.id == feedFilter.feedId }
}

/**
 * Scaffold content: provides the snackbar host and the reader scroll host to the
 * home body, and requests root focus once. The scaffold padding is not used.
 */
@Composable
private fun HomeScreenContent(
    snackbarHostState: SnackbarHostState?,
    fallbackReaderScrollHost: FallbackReaderScrollHost,
    articleListFocusRequester: FocusRequester,
    feedListKeysActive: Boolean,
    feedDrawerOpen: Boolean,
    model: HomeViewModel,
    textInputActive: Boolean,
    activeTextInput: HomeTextInput?,
    layoutModel: HomeLayoutViewModel,
    keyboardPane: HomePane,
    selectedRowInstance: State<FeedListRowSelection?>,
    orderedFeedListRows: List<FeedListRowSelection>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    articleListScrollTarget: MutableState<Int>,
    articleListScrollRequestId: MutableState<Int>,
    searchActive: State<Boolean>,
    feeds: State<List<Feeds>>,
    paneLayout: MutableState<PaneLayout>,
    focusedPane: MutableState<HomePane>,
    dragOverlayState: FeedDragOverlayState,
    transientFlag: MutableState<Boolean>,
    persistedFlag: MutableState<Boolean>,
    searchBarVisible: State<Boolean>,
    readerBackController: ReaderBackController,
    articleReturnRipplePulse: MutableState<Int>,
    acceptsNewGesture: State<Boolean>,
    feedListPaneWidth: State<Double>,
    articleListPaneWidth: State<Double>,
    shortcutsActive: Boolean,
    showAddFeedDialog: MutableState<Boolean>,
    addFeedInitialUrl: MutableState<String>,
    addFeedOpenToken: MutableState<Int>,
    density: Density,
    notificationModel: NotificationCenterViewModel,
    copyArticleUrl: ArticleUrlCopier,
    shareRow: ((ArticleListRow) -> Unit)?,
    textInput: MutableState<HomeTextInput?>,
    paneStateHolder: SaveableStateHolder,
    showsListBehind: State<Boolean>,
    swipeNavigation: ArticleSwipeNavigation,
    fallbackTextInput: MutableState<HomeTextInput?>,
    innerPadding: PaddingValues,
) {
    // Both locals reach only the home body and what it composes.
    CompositionLocalProvider(
        LocalSnackbarHostState provides snackbarHostState,
        LocalFallbackReaderScrollHost provides fallbackReaderScrollHost,
    ) {
        // The transient flag records whether the keyboard was used this session; the persisted
        // one whether the initial pane was already clamped to the layout.
        HomeFocusedContent(
            contentFocusRequester = articleListFocusRequester,
            keyboardShortcutsEnabled = shortcutsActive,
            feedListViewModel = model,
            textInput = activeTextInput,
            panePolicy = layoutModel,
            selectedPane = keyboardPane,
            selectedFeedRowForList = selectedRowInstance,
            feedListRows = orderedFeedListRows,
            coroutineScope = scope,
            readerScrollHost = fallbackReaderScrollHost,
            drawerState = drawerState,
            feedDrawerOpen = feedDrawerOpen,
            feedListKeysActive = feedListKeysActive,
            refreshingState = searchActive,
            feedsState = feeds,
            paneLayout = paneLayout,
            focusedPane = focusedPane,
            feedListDragOverlayState = dragOverlayState,
            keyboardEngaged = transientFlag,
            articleListScrollTarget = articleListScrollTarget,
            articleListScrollRequestId = articleListScrollRequestId,
        ) {
            // HomeMainContent measures the available width, and HomeBoxContent builds the panes
            // from it inside that box scope.
            HomeMainContent(dragOverlayState) {
                HomeBoxContent(
                    viewModel = model,
                    layout = layoutModel,
                    drawerState = drawerState,
                    searchOpenState = searchBarVisible,
                    readerController = readerBackController,
                    feedDragOverlayState = dragOverlayState,
                    paneLayoutState = paneLayout,
                    activePaneState = focusedPane,
                    backCountState = articleReturnRipplePulse,
                    swipeEndedState = acceptsNewGesture,
                    listBehindState = showsListBehind,
                    activeHome = keyboardPane,
                    drawerOpen = feedDrawerOpen,
                    initialPaneClamped = persistedFlag,
                    feedWidthState = feedListPaneWidth,
                    articleWidthState = articleListPaneWidth,
                    density = density,
                    notificationViewModel = notificationModel,
                    articleUrlCopier = copyArticleUrl,
                    shareRow = shareRow,
                    rootFocusRequester = articleListFocusRequester,
                    showAddFeedDialog = showAddFeedDialog,
                    addFeedInitialUrl = addFeedInitialUrl,
                    addFeedOpenToken = addFeedOpenToken,
                    scope = scope,
                    saveableStateHolder = paneStateHolder,
                    searchTextInput = textInput,
                    rowTextInput = fallbackTextInput,
                    detailSwipe = swipeNavigation,
                    articleListScrollTarget = articleListScrollTarget,
                    articleListScrollRequestId = articleListScrollRequestId,
                    boxScope = this,
                )
            }
        }
    }
    // Keyed on Unit, so it runs once when the content enters composition. It gives the root box
    // focus so shortcuts work before the first click.
    LaunchedEffect(Unit) {
        articleListFocusRequester.requestFocus()
    }
}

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
    selectedFeedRow: State<FeedListRowSelection?>,
    readerScrollHost: FallbackReaderScrollHost,
) {
    // Handles the Down key. With a text input active, the key either hands over to the article
    // list or is left to the input.
    if (input != null) {
        // Only the article search field hands the selection on; other text inputs keep the key.
        if (input == HomeTextInput.SearchField) {
            // Direction 1 moves the article selection forwards and takes focus out of the search
            // field.
            moveArticleSelectionFromSearchField(viewModel, focus, layout, activePaneState, 1)
        }
        return
    }
    when (activeHome) {
        // Direction 1 steps to the next row in the ordered feed list.
        HomePane.FeedList -> moveFeedSelection(feedRows, selectedFeedRow, viewModel, 1)
        HomePane.ArticleList -> viewModel.selectNext()
        // Scrolling the reader suspends, so it is launched and the key handler returns at once.
        HomePane.ArticleDetail -> scope.launch { scrollDownByLine(readerScrollHost) }
    }
}

/**
 * Called for Page Up; it does nothing unless the reader pane has keyboard focus.
 */
private fun onArticleDetailCloseA(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        // One page back: the opposite direction of onArticleDetailCloseB.
        scope.launch { scrollPageBack(readerScrollHost) }
    }
}

/**
 * Called for Page Down; like onArticleDetailCloseA, it acts only in the reader pane.
 */
private fun onArticleDetailCloseB(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        scope.launch { scrollPageForward(readerScrollHost) }
    }
}

/**
 * Called for Home. In the reader pane it scrolls to the top; the article list's Home is handled
 * separately by the caller.
 */
private fun onArticleDetailCloseC(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        scope.launch { scrollEdgeBack(readerScrollHost) }
    }
}

/**
 * Called for End. It scrolls the reader forward to its edge, while the caller handles the article
 * list case.
 */
private fun onArticleDetailCloseD(
    activeHome: HomePane,
    scope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
) {
    if (activeHome == HomePane.ArticleDetail) {
        scope.launch { scrollEdgeForward(readerScrollHost) }
    }
}

/**
 * Handles the Right key: it closes an open drawer, or else moves focus one pane toward the reader.
 */
private fun onDrawerOpened(
    drawerOpen: Boolean,
    scope: CoroutineScope,
    viewModel: HomeViewModel,
    layout: HomeLayoutViewModel,
    activePaneState: MutableState<HomePane>,
    drawerState: DrawerState,
) {
    // With the drawer open, Right focuses the article list and then closes the drawer. Closing is
    // a suspend call, so it is launched.
    if (drawerOpen) {
        setFocusedPane(layout, activePaneState, HomePane.ArticleList)
        scope.launch { drawerState.close() }
    } else {
        when (paneFromState(activePaneState)) {
            HomePane.FeedList -> {
                // Example: moving from the feed list with no article selected selects the first
                // article of the current list, so the list has a selection when it gains focus. An
                // empty list selects nothing.
                if (viewModel.selectedArticle.value == null) {
                    viewModel.currentArticles().firstOrNull()?.let(viewModel::selectArticle)
                }
                setFocusedPane(layout, activePaneState, HomePane.ArticleList)
            }

            // Right from the article list focuses the reader. Right in the reader does nothing.
            HomePane.ArticleList -> setFocusedPane(layout, activePaneState, HomePane.ArticleDetail)
            HomePane.ArticleDetail -> {}
        }
    }
}

/** The panes, measured in a box over the whole home area, with the drag ghost drawn over them. */
@Composable
private fun HomeMainContent(
    feedDragOverlayState: FeedDragOverlayState,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // BoxWithConstraints exposes maxWidth to the content, which turns it into a PaneLayout.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        content()
    }
    FeedDragGhost(feedDragOverlayState)
}

@Composable
private fun HomeBoxContent(
    viewModel: HomeViewModel,
    layout: HomeLayoutViewModel,
    drawerState: DrawerState,
    searchOpenState: State<Boolean>,
    readerController: ReaderBackController,
    feedDragOverlayState: FeedDragOverlayState,
    paneLayoutState: MutableState<PaneLayout>,
    activePaneState: MutableState<HomePane>,
    backCountState: MutableState<Int>,
    swipeEndedState: State<Boolean>,
    listBehindState: State<Boolean>,
    activeHome: HomePane,
    drawerOpen: Boolean,
    initialPaneClamped: MutableState<Boolean>,
    feedWidthState: State<Double>,
    articleWidthState: State<Double>,
    density: Density,
    notificationViewModel: NotificationCenterViewModel,
    articleUrlCopier: ArticleUrlCopier,
    shareRow: ((ArticleListRow) -> Unit)?,
    rootFocusRequester: FocusRequester,
    showAddFeedDialog: MutableState<Boolean>,
    addFeedInitialUrl: MutableState<String>,
    addFeedOpenToken: MutableState<Int>,
    scope: CoroutineScope,
    saveableStateHolder: SaveableStateHolder,
    searchTextInput: MutableState<HomeTextInput?>,
    rowTextInput: MutableState<HomeTextInput?>,
    detailSwipe: ArticleSwipeNavigation,
    articleListScrollTarget: State<Int>,
    articleListScrollRequestId: State<Int>,
    boxScope: BoxWithConstraintsScope,
) {
    // Resolved from the measured width on every composition, so the panes below always match the
    // current width even before the effect has written paneLayoutState.
    val resolvedLayout = paneLayoutFor(boxScope.maxWidth)
    // Rewrites paneLayoutState only when the resolved layout changes, not on every width change;
    // the first measured layout also clamps the focused pane and may open the feed drawer.
    LaunchedEffect(resolvedLayout) {
        // The layout is applied before the initial pane is clamped, so the clamp sees the new
        // layout.
        applyPaneLayout(resolvedLayout, viewModel, paneLayoutState)
        clampInitialPane(boxScope, resolvedLayout, viewModel, drawerState, initialPaneClamped, activePaneState, layout)
    }
    // Built from the resolved layout rather than paneLayoutState, which the effect above updates
    // only after composition.
    val backAction = homeBackAction(
        resolvedLayout,
        paneFromState(activePaneState).ordinal + 1,
        isSearchOpen(searchOpenState),
    )
    // goBack reads paneLayoutState, so it uses the layout written by the effect above.
    val onBack = { goBack(viewModel, paneLayoutState, activePaneState, searchOpenState, backCountState, layout) }
    // Disabled while the drawer is open, which leaves Back to other handlers then. For example,
    // the search bar closes first, before any pane is popped.
    val closeSearchEnabled = backAction == HomeBackAction.CloseSearchBar && !drawerState.isOpen
    BackHandler(closeSearchEnabled) {
        onBack()
    }
    // isPopPaneReady reads acceptsNewGesture, so a new predictive back gesture is not accepted
    // while the reader controller reports it cannot take one.
    val popPaneEnabled = backAction == HomeBackAction.PopPane && !drawerState.isOpen && isPopPaneReady(swipeEndedState)
    // The progress events go to readerController. It was built with goBack as its onBack, so
    // completing the gesture pops the pane.
    PredictiveBackHandler(popPaneEnabled) { progress -> handleBackProgress(readerController, progress) }
    // Opens the dialog without a URL, so openAddFeed does nothing while it is already open.
    val openAddFeedDialog = { openAddFeed(showAddFeedDialog, addFeedInitialUrl, addFeedOpenToken) }
    if (resolvedLayout == PaneLayout.Triple) {
        // In the three-pane layout, rows always show their selection.
        CompositionLocalProvider(LocalRowSelectionVisible provides true) {
            threePaneContent(
                scope = boxScope,
                feedWidthState = feedWidthState,
                articleWidthState = articleWidthState,
                homeViewModel = viewModel,
                pane = activeHome,
                enabled = !drawerOpen,
                dragOverlayState = feedDragOverlayState,
                layoutModel = layout,
                density = density,
                notificationModel = notificationViewModel,
                copier = articleUrlCopier,
                shareRow = shareRow,
                onAddFeed = openAddFeedDialog,
                requester = rootFocusRequester,
                paneState = activePaneState,
                searchTextInput = searchTextInput,
                rowTextInput = rowTextInput,
                returnRipplePulse = backCountState.value,
                articleListScrollTarget = articleListScrollTarget.value,
                articleListScrollRequestId = articleListScrollRequestId.value,
            )
        }
    } else {
        // The panes shown side by side, chosen from the layout and the focused pane's position
        // starting at one. The feed list is not among them, because it lives in the drawer.
        val panes = visiblePanes(resolvedLayout, paneFromState(activePaneState).ordinal + 1)
        // Drawer gestures only while no feed is dragged, and while the drawer is open or the reader pane is hidden.
        val swipeBackReady = feedDragOverlayState.item == null &&
            (drawerState.isOpen || !panes.contains(HomePane.ArticleDetail))
        // Material's drawer swipe gestures follow swipeBackReady, so a feed drag or a visible
        // reader pane blocks them.
        ModalNavigationDrawer(
            drawerContent = {
                CompositionLocalProvider(LocalRowSelectionVisible provides true, LocalFeedListInDrawer provides true) {
                    drawerContent(
                        drawerState = drawerState,
                        scope = boxScope,
                        homeViewModel = viewModel,
                        notificationModel = notificationViewModel,
                        pane = activeHome,
                        dragOverlayState = feedDragOverlayState,
                        onAddFeed = openAddFeedDialog,
                        layoutModel = layout,
                        coroutineScope = scope,
                        requester = rootFocusRequester,
                        paneState = activePaneState,
                        textInputState = rowTextInput,
                    )
                }
            },
            drawerState = drawerState,
            gesturesEnabled = swipeBackReady,
        ) {
            // The Single layout hides row selection in the list; wider narrow layouts show it.
            CompositionLocalProvider(LocalRowSelectionVisible provides (resolvedLayout != PaneLayout.Single)) {
                // Called on boxScope so the pane row can read maxWidth as the width available to
                // it.
                boxScope.narrowPaneContent(
                    panes = panes,
                    layout = resolvedLayout,
                    homeViewModel = viewModel,
                    homeLayoutViewModel = layout,
                    notificationCenterViewModel = notificationViewModel,
                    scope = scope,
                    drawerState = drawerState,
                    focusedPane = activeHome,
                    rootFocusRequester = rootFocusRequester,
                    focusedPaneState = activePaneState,
                    backHandlerPulse = backCountState,
                    readerBackActive = listBehindState,
                    searchInput = searchTextInput,
                    paneEntries = saveableStateHolder,
                    articleBackController = readerController,
                    articleUrlCopier = articleUrlCopier,
                    shareRow = shareRow,
                    onBack = onBack,
                    swipeNavigation = detailSwipe,
                    articleListScrollTarget = articleListScrollTarget.value,
                    articleListScrollRequestId = articleListScrollRequestId.value,
                )
            }
        }
    }
}

/**
 * Fills the drawer sheet with the feed list. The list counts as entered only while it holds focus.
 */
@Composable
private fun drawerSheetContent(
    homeViewModel: HomeViewModel,
    notificationModel: NotificationCenterViewModel,
    homeLayoutViewModel: HomeLayoutViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    focusedPane: HomePane,
    feedDragState: FeedDragOverlayState,
    onAddFeed: () -> Unit,
    rootFocusRequester: FocusRequester,
    focusedPaneState: MutableState<HomePane>,
    feedInput: MutableState<HomeTextInput?>,
) {
    // The drawer's feed list is focused only when FeedList is the keyboard pane. Selecting a feed
    // hands focus to the article list.
    FeedListPane(
        vm = homeViewModel,
        notificationModel = notificationModel,
        focused = focusedPane == HomePane.FeedList,
        dragOverlayState = feedDragState,
        onActivated = { activatePane(rootFocusRequester, homeLayoutViewModel, focusedPaneState, HomePane.FeedList) },
        onAddFeedClick = onAddFeed,
        onTextInputChange = { feedInput.value = it },
        // Selecting a feed in the drawer sheet moves focus to the article list
        // and closes the drawer.
        onSelectionAdvance = {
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
    rootFocusRequester: FocusRequester,
    focusedPaneState: MutableState<HomePane>,
    backHandlerPulse: MutableState<Int>,
    readerBackActive: State<Boolean>,
    searchInput: MutableState<HomeTextInput?>,
    paneEntries: SaveableStateHolder,
    articleBackController: ReaderBackController,
    articleUrlCopier: ArticleUrlCopier,
    shareRow: ((ArticleListRow) -> Unit)?,
    onBack: () -> Unit,
    swipeNavigation: ArticleSwipeNavigation,
    articleListScrollTarget: Int,
    articleListScrollRequestId: Int,
) {
    // The full box width is given to NarrowPaneRow, which places the visible panes within it.
    val paneAvailableWidth = maxWidth
    // The same fill-size modifier is passed for the detail pane whatever panes are visible.
    val detailModifier = Modifier.fillMaxSize()
    // The gesture is passed as a lambda, so NarrowPaneRow reads the controller's current gesture
    // when it needs it rather than a value captured now.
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
            homeViewModel = homeViewModel,
            homeLayoutViewModel = homeLayoutViewModel,
            notificationCenterViewModel = notificationCenterViewModel,
            layout = layout,
            scope = scope,
            drawerState = drawerState,
            articleUrlCopier = articleUrlCopier,
            shareRow = shareRow,
            visiblePanes = panes,
            swipeNavigation = swipeNavigation,
            backHandlerPulse = backHandlerPulse,
            readerBackActive = readerBackActive,
            rootFocusRequester = rootFocusRequester,
            focusedPaneState = focusedPaneState,
            searchInput = searchInput,
            onBack = onBack,
            articleListScrollTarget = articleListScrollTarget,
            articleListScrollRequestId = articleListScrollRequestId,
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
    homeViewModel: HomeViewModel,
    homeLayoutViewModel: HomeLayoutViewModel,
    notificationCenterViewModel: NotificationCenterViewModel,
    layout: PaneLayout,
    scope: CoroutineScope,
    drawerState: DrawerState,
    articleUrlCopier: ArticleUrlCopier,
    shareRow: ((ArticleListRow) -> Unit)?,
    visiblePanes: List<HomePane>,
    swipeNavigation: ArticleSwipeNavigation,
    backHandlerPulse: MutableState<Int>,
    readerBackActive: State<Boolean>,
    rootFocusRequester: FocusRequester,
    focusedPaneState: MutableState<HomePane>,
    searchInput: MutableState<HomeTextInput?>,
    onBack: () -> Unit,
    articleListScrollTarget: Int,
    articleListScrollRequestId: Int,
) {
    // panes never includes FeedList in narrow layouts, so the FeedList branch throws
    // IllegalStateException if a caller ever passes it.
    when (pane) {
        HomePane.FeedList ->
            error("The feed list is a drawer at a narrow PaneLayout, never a NarrowPaneRow pane.")
        HomePane.ArticleList -> {
            // The article list counts as focused only when it is the keyboard pane.
            val entered = focusedPane == HomePane.ArticleList
            // readerBackListPulse combines the back ripple counter with whether a reader back
            // gesture shows the list behind, giving the pulse that the list plays.
            val backPulse = readerBackListPulse(backHandlerPulse.value, readerBackActive.value)
            // Unlike in the three-pane layout, this list shows its search field and can open the
            // drawer, which holds the feed list here.
            ArticleListPane(
                vm = homeViewModel,
                notificationModel = notificationCenterViewModel,
                focused = entered,
                onActivated = {
                    activatePane(
                        rootFocusRequester,
                        homeLayoutViewModel,
                        focusedPaneState,
                        HomePane.ArticleList,
                    )
                },
                onOpenArticle = {
                    if (layout == PaneLayout.Single) {
                        // Only in Single, where list and reader do not share the screen, does
                        // opening an article move focus to the reader.
                        setFocusedPane(homeLayoutViewModel, focusedPaneState, HomePane.ArticleDetail)
                    }
                },
                onCopyUrl = { row: ArticleListRow -> articleUrlCopier.copy(row.url, row.id) },
                onOpenInBrowser = { row: ArticleListRow -> openInBrowserIfAllowed(row.url) },
                onShare = shareRow,
                onSearchInputChange = { searchInput.value = it },
                modifier = modifier,
                showSearchField = true,
                onOpenDrawer = { launchDrawerOpen(scope, drawerState) },
                returnRipplePulse = backPulse,
                scrollTarget = articleListScrollTarget,
                scrollRequestId = articleListScrollRequestId,
            )
        }

        // The detail pane always receives copy and browser actions; only its back button
        // depends on which panes are visible.
        HomePane.ArticleDetail ->
            ArticleDetailPane(
                vm = homeViewModel,
                modifier = modifier,
                onActivated = {
                    activatePane(
                        rootFocusRequester,
                        homeLayoutViewModel,
                        focusedPaneState,
                        HomePane.ArticleDetail,
                    )
                },
                copyPulse = articleUrlCopier.pulse,
                onCopyUrl = { row: ArticleListRow -> articleUrlCopier.copy(row.url, row.id) },
                onOpenInBrowser = { row: ArticleListRow -> openInBrowserIfAllowed(row.url) },
                onShare = shareRow,
                // With the article list visible beside the detail, the detail pane gets no back
                // button; it is installed only when no article list pane is visible to go back to.
                onNavigateUp = if (HomePane.ArticleList in visiblePanes) null else onBack,
                swipeNavigation = swipeNavigation,
            )
    }
}

// Focused home content: keyboard shortcuts, pane navigation and the reader scroll actions.
@Composable
private fun HomeFocusedContent(
    contentFocusRequester: FocusRequester,
    keyboardShortcutsEnabled: Boolean,
    feedListViewModel: HomeViewModel,
    textInput: HomeTextInput?,
    panePolicy: HomeLayoutViewModel,
    selectedPane: HomePane,
    selectedFeedRowForList: State<FeedListRowSelection?>,
    feedListRows: List<FeedListRowSelection>,
    coroutineScope: CoroutineScope,
    readerScrollHost: FallbackReaderScrollHost,
    drawerState: DrawerState,
    feedDrawerOpen: Boolean,
    feedListKeysActive: Boolean,
    refreshingState: State<Boolean>,
    feedsState: State<List<Feeds>>,
    paneLayout: MutableState<PaneLayout>,
    focusedPane: MutableState<HomePane>,
    feedListDragOverlayState: FeedDragOverlayState,
    keyboardEngaged: MutableState<Boolean>,
    articleListScrollTarget: MutableState<Int>,
    articleListScrollRequestId: MutableState<Int>,
    content: @Composable () -> Unit,
) {
    // Used only for the rename and unsubscribe shortcuts below, which are offered only while the
    // feed list owns its item keys.
    val menuController = koinInject<MenuController>()
    // Insets padding comes before fillMaxSize, so the box fills what is left inside the horizontal
    // safe area. The focus requester is attached before focusable so it targets this node. The
    // shortcut handler sits below both so key events reach it while the box or a child has focus;
    // it listens only while the window has focus, or while a text input of its own has.
    Box(
        modifier = Modifier
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal))
            .fillMaxSize()
            .focusRequester(contentFocusRequester)
            .focusable()
            .then(if (!keyboardShortcutsEnabled && textInput == null) Modifier else Modifier.homeKeyboardShortcuts(
                textInputFocused = textInput != null,
                onEscape = remember {
                    { feedListDragOverlayState.cancel() }
                },
                onUp = remember(textInput, panePolicy, feedListViewModel, selectedPane, selectedFeedRowForList, feedListRows, coroutineScope, readerScrollHost) {
                    {
                        // Up key: moves the selection backwards, or hands over from a text input;
                        // the direction is the opposite of onDown.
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
                onDown = remember(textInput, panePolicy, feedListViewModel, selectedPane, selectedFeedRowForList, feedListRows, coroutineScope, readerScrollHost) {
                    {
                        // Down key: see handleSearchInput, which moves forwards. The remember keys
                        // leave out focusedPane and contentFocusRequester, which are stable
                        // objects read when the key is pressed.
                        handleSearchInput(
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
                onLeft = remember(selectedPane, panePolicy) {
                    {
                        // Each press moves focus one pane toward the feed list, from detail to
                        // list to feeds; where the feed list is a drawer, the drawer opens.
                        when (selectedPane) {
                            // Left in the feed list does nothing.
                            HomePane.FeedList -> Unit
                            // From the article list, Left opens the drawer where the feed list is
                            // one, and otherwise focuses the feed list pane.
                            HomePane.ArticleList -> if (feedListIsDrawer(layoutState(paneLayout))) {
                                launchDrawerOpen(coroutineScope, drawerState)
                            } else {
                                setFocusedPane(panePolicy, focusedPane, HomePane.FeedList)
                            }
                            // Left in the reader focuses the article list, leaving any open drawer
                            // as it is.
                            HomePane.ArticleDetail -> setFocusedPane(panePolicy, focusedPane, HomePane.ArticleList)
                        }
                    }
                },
                onRight = remember(feedDrawerOpen, panePolicy, coroutineScope, drawerState, feedListViewModel) {
                    {
                        // Right key. feedDrawerOpen is a remember key here, so the handler always
                        // knows whether Right should close the drawer.
                        onDrawerOpened(
                            feedDrawerOpen,
                            coroutineScope,
                            feedListViewModel,
                            panePolicy,
                            focusedPane,
                            drawerState,
                        )
                    }
                },
                onNextArticle = remember(feedListViewModel) { { feedListViewModel.selectNext() } },
                onPreviousArticle = remember(feedListViewModel) { { feedListViewModel.selectPrevious() } },
                onFeedListRename = if (feedListKeysActive) remember { { menuController.send(MenuCommand.RenameFeed) } } else null,
                onFeedListDelete = if (feedListKeysActive) remember { { menuController.send(MenuCommand.UnsubscribeFeed) } } else null,
                onSearch = remember(feedListViewModel, panePolicy) {
                    { focusSearch(feedListViewModel, paneLayout, panePolicy, focusedPane) }
                },
                onPageUp = { onArticleDetailCloseA(selectedPane, coroutineScope, readerScrollHost) },
                onPageDown = { onArticleDetailCloseB(selectedPane, coroutineScope, readerScrollHost) },
                onHome = {
                    onArticleDetailCloseC(selectedPane, coroutineScope, readerScrollHost)
                    if (selectedPane == HomePane.ArticleList) requestArticleListScroll(articleListScrollTarget, articleListScrollRequestId, 0)
                },
                onEnd = {
                    onArticleDetailCloseD(selectedPane, coroutineScope, readerScrollHost)
                    if (selectedPane == HomePane.ArticleList) requestArticleListScroll(articleListScrollTarget, articleListScrollRequestId, Int.MAX_VALUE)
                },
                onKeyboardEngaged = remember { { setKeyboardEngaged(keyboardEngaged, true) } },
                onRefreshList = if (
                    pullRefreshAvailable(
                        isTouchPrimary(),
                        isRefreshing(refreshingState),
                        feedsOf(feedsState).isEmpty(),
                    ) &&
                    articleListOnScreen(layoutState(paneLayout), currentPane(focusedPane), feedDrawerOpen)
                ) {
                    // The refresh shortcut is offered only when pullRefreshAvailable agrees, given
                    // touch-primary input, the refreshingState passed in and whether there are no
                    // feeds, and only while the article list is on screen. The method reference is
                    // remembered per view model.
                    remember(feedListViewModel) { feedListViewModel::pullToRefresh }
                } else {
                    // With null the modifier receives no refresh-list callback. The condition
                    // is checked again on every composition of this function.
                    null
                },
            )),
        contentAlignment = Alignment.TopStart,
    ) {
        // Reading keyboardEngaged.value here makes this provider recompose when the flag changes.
        // Descendants that read LocalKeyboardEngaged then see the new value. onKeyboardEngaged is
        // what sets it to true.
        CompositionLocalProvider(
            LocalKeyboardEngaged provides keyboardEngaged.value,
        ) {
            // content holds the panes built by HomeMainContent and HomeBoxContent.
            content()
        }
    }
}

/**
 * Handles the Up key, mirroring handleSearchInput with direction -1.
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
    focusedFeedRow: State<FeedListRowSelection?>,
    readerScrollHost: FallbackReaderScrollHost,
) {
    when (textInput) {
        null -> when (selectedPane) {
            // Direction -1 steps to the previous row in the ordered feed list. At the top
            // nextFeedListRow gives null and nothing changes.
            HomePane.FeedList -> moveFeedSelection(
                feedListRows,
                focusedFeedRow,
                feedListViewModel,
                -1,
            )
            // In the article list, Up selects the previous article.
            HomePane.ArticleList -> feedListViewModel.selectPrevious()
            // The scroll suspends, so it runs in coroutineScope. The key handler returns before
            // it completes.
            HomePane.ArticleDetail -> coroutineScope.launch {
                scrollUpByLine(readerScrollHost)
            }
        }
        // From the search field, Up returns focus to the root, focuses the article list and
        // selects the previous article.
        HomeTextInput.SearchField -> moveArticleSelectionFromSearchField(
            feedListViewModel,
            contentFocusRequester,
            panePolicy,
            focusedPane,
            -1,
        )
        // Going back from a row name editor does nothing.
        HomeTextInput.RowNameEditor -> Unit
    }
}

/** Asks the article list to bring row [target] into view. */
private fun requestArticleListScroll(target: MutableState<Int>, requestId: MutableState<Int>, index: Int) {
    // Example: Home writes 0 and End writes Int.MAX_VALUE. Raising the request id means pressing
    // Home twice sends two requests even though the target is 0 both times.
    target.value = index
    (requestId.value + 1).setScrollRequestCount(requestId)
}

/**
 * Writing the flag makes LocalKeyboardEngaged provide the new value on the next composition.
 */
private fun setKeyboardEngaged(state: MutableState<Boolean>, engaged: Boolean) {
    state.value = engaged
}

/**
 * These getters read `.value` where they are called, so the calling composable or lambda observes
 * the state at that point.
 */
private fun paneFromState(state: State<HomePane>): HomePane = state.value

private fun currentPane(state: State<HomePane>): HomePane = state.value

private fun layoutState(state: State<PaneLayout>): PaneLayout = state.value

private fun isSearchOpen(state: State<Boolean>): Boolean = state.value

private fun isRefreshing(state: State<Boolean>): Boolean = state.value

private fun isPopPaneReady(state: State<Boolean>): Boolean = state.value

private fun feedListWidth(state: State<Double>): Double = state.value

private fun articleListWidth(state: State<Double>): Double = state.value

/**
 * Reserved along with two divider widths when sizing the lists. Example: a 1000dp box leaves 1000
 * - 16 - 280 = 704dp for the two lists.
 */
private val ModalDrawerWidth = 280.dp

/**
 * Each of the two dividers takes 8dp, so 16dp in total is subtracted from the width.
 */
private val ResizeDividerWidth = 8.dp

@Suppress("LongParameterList")
@Composable
private fun threePaneContent(
    scope: BoxWithConstraintsScope,
    feedWidthState: State<Double>,
    articleWidthState: State<Double>,
    homeViewModel: HomeViewModel,
    pane: HomePane,
    enabled: Boolean,
    dragOverlayState: FeedDragOverlayState,
    layoutModel: HomeLayoutViewModel,
    density: Density,
    notificationModel: NotificationCenterViewModel,
    copier: ArticleUrlCopier,
    shareRow: ((ArticleListRow) -> Unit)?,
    onAddFeed: () -> Unit,
    requester: FocusRequester,
    paneState: MutableState<HomePane>,
    searchTextInput: MutableState<HomeTextInput?>,
    rowTextInput: MutableState<HomeTextInput?>,
    returnRipplePulse: Int,
    articleListScrollTarget: Int,
    articleListScrollRequestId: Int,
) {
    // Width the two list panes may share; never negative.
    val availableWidth = (scope.maxWidth - ResizeDividerWidth * 2 - ModalDrawerWidth).coerceAtLeast(0.dp)
    // Stored widths are plain doubles in dp. triplePaneWidths fits them into the available width.
    // For example, a 250dp box gives 250 - 16 - 280, which is negative, so the lists share 0dp.
    val (feedPaneWidth, articlePaneWidth) = triplePaneWidths(availableWidth, feedListWidth(feedWidthState).dp, articleListWidth(articleWidthState).dp)
    // The order is feed list, divider, article list, divider, reader; each divider resizes the
    // pane to its left.
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // In the three-pane layout the feed list also reports the search field, because the search
        // bar sits in this pane here.
        FeedListPane(
            vm = homeViewModel,
            notificationModel = notificationModel,
            focused = pane == HomePane.FeedList && enabled,
            dragOverlayState = dragOverlayState,
            onActivated = remember(layoutModel) { { activatePane(requester, layoutModel, paneState, HomePane.FeedList) } },
            onAddFeedClick = onAddFeed,
            onTextInputChange = remember { { input -> setTextInput(rowTextInput, input) } },
            modifier = Modifier.width(feedPaneWidth),
            onSearchInputChange = remember { { input -> setTextInput(searchTextInput, input) } },
        )
        // A drag passes its pixel delta to updateFeedListWidth, which adds it in dp to the stored
        // width.
        ResizableDivider(
            onDrag = remember(layoutModel, feedWidthState, density) {
                { dragDelta ->
                    updateFeedListWidth(
                        model = layoutModel,
                        density = density,
                        state = feedWidthState,
                        dragDelta = dragDelta,
                    )
                }
            },
        )
        // Opening an article needs no focus change here, because the reader is always visible
        // beside the list.
        ArticleListPane(
            vm = homeViewModel,
            notificationModel = notificationModel,
            focused = pane == HomePane.ArticleList && enabled,
            onActivated = remember(layoutModel) { { activatePane(requester, layoutModel, paneState, HomePane.ArticleList) } },
            onOpenArticle = {},
            onCopyUrl = remember(copier) { { row -> copier.copy(row.url, row.id) } },
            onOpenInBrowser = remember { { row -> openInBrowserIfAllowed(row.url) } },
            onShare = shareRow,
            onSearchInputChange = remember { { input -> setTextInput(searchTextInput, input) } },
            modifier = Modifier.width(articlePaneWidth),
            returnRipplePulse = returnRipplePulse,
            scrollTarget = articleListScrollTarget,
            scrollRequestId = articleListScrollRequestId,
        )
        // The second divider resizes the article list in the same way.
        ResizableDivider(
            onDrag = remember(layoutModel, articleWidthState, density) {
                { dragDelta ->
                    updateArticleListWidth(
                        model = layoutModel,
                        density = density,
                        state = articleWidthState,
                        dragDelta = dragDelta,
                    )
                }
            },
        )
        // weight(1f) gives the reader all width left after the two fixed-width lists and dividers.
        ArticleDetailPane(
            vm = homeViewModel,
            modifier = Modifier.weight(1f),
            onActivated = remember(layoutModel) { { activatePane(requester, layoutModel, paneState, HomePane.ArticleDetail) } },
            copyPulse = copier.pulse,
            onCopyUrl = remember(copier) { { row -> copier.copy(row.url, row.id) } },
            onOpenInBrowser = remember { { row -> openInBrowserIfAllowed(row.url) } },
            onShare = shareRow,
        )
    }
}

/**
 * Both the search callbacks and the row callbacks use this setter, each with its own slot.
 */
private fun setTextInput(state: MutableState<HomeTextInput?>, input: HomeTextInput?) {
    state.value = input
}

private fun updateFeedListWidth(
    model: HomeLayoutViewModel,
    density: Density,
    state: State<Double>,
    dragDelta: Float,
) {
    // The drag delta is in pixels and is converted to dp before being added. Example: density 2, a
    // drag of 10px and a stored width of 300 request 305.
    model.setFeedListPaneWidth(feedListWidth(state) + with(density) { dragDelta.toDp() }.value)
}

private fun updateArticleListWidth(
    model: HomeLayoutViewModel,
    density: Density,
    state: State<Double>,
    dragDelta: Float,
) {
    // The same pixel-to-dp conversion as updateFeedListWidth, applied to the article list width.
    model.setArticleListPaneWidth(articleListWidth(state) + with(density) { dragDelta.toDp() }.value)
}

@Suppress("LongParameterList")
@Composable
private fun drawerContent(
    drawerState: DrawerState,
    scope: BoxWithConstraintsScope,
    homeViewModel: HomeViewModel,
    notificationModel: NotificationCenterViewModel,
    pane: HomePane,
    dragOverlayState: FeedDragOverlayState,
    onAddFeed: () -> Unit,
    layoutModel: HomeLayoutViewModel,
    coroutineScope: CoroutineScope,
    requester: FocusRequester,
    paneState: MutableState<HomePane>,
    textInputState: MutableState<HomeTextInput?>,
) {
    // The sheet width comes from drawerSheetWidth, based on the full box width.
    ModalDrawerSheet(
        drawerState = drawerState,
        modifier = Modifier.width(drawerSheetWidth(scope.maxWidth)),
    ) {
        drawerSheetContent(
            homeViewModel = homeViewModel,
            notificationModel = notificationModel,
            homeLayoutViewModel = layoutModel,
            scope = coroutineScope,
            drawerState = drawerState,
            focusedPane = pane,
            feedDragState = dragOverlayState,
            onAddFeed = onAddFeed,
            rootFocusRequester = requester,
            focusedPaneState = paneState,
            feedInput = textInputState,
        )
    }
}

/**
 * DrawerState.open suspends until the animation ends, so it is launched and callers return at
 * once.
 */
private fun launchDrawerOpen(
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    scope.launch {
        drawerState.open()
    }
}

private fun focusSearchBar(
    filterViewModel: HomeViewModel,
    paneFocusViewModel: HomeLayoutViewModel,
    focusedPaneState: MutableState<HomePane>,
) {
    // Unlike focusSearch, this always focuses the article list, and it does so before making the
    // bar visible.
    setFocusedPane(paneFocusViewModel, focusedPaneState, HomePane.ArticleList)
    filterViewModel.setSearchBarVisible(true)
    filterViewModel.requestSearchFocus()
}

@Composable
internal fun homeSnackbarHost(snackbarHostState: SnackbarHostState) {
    // Sits above the navigation bar with an extra 24dp gap at the bottom.
    SnackbarHost(
        hostState = snackbarHostState,
        modifier =
            Modifier
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
    )
}

@Composable
fun PendingNotificationActionHost(
    vm: HomeViewModel,
    notifVm: NotificationCenterViewModel,
    layout: PaneLayout,
    onFocusPane: (HomePane) -> Unit,
) {
    val pendingRequest by notifVm.pendingAction.collectAsState()
    // With no pending action nothing is composed, so any dialog from an earlier action disappears
    // once the action is cleared.
    val request = pendingRequest ?: return

    // Each handled branch ends by clearing the pending action; other action types are left
    // pending.
    when (val action = request.action) {
        AppNotificationAction.ResetCloudData -> {
            val dialogTitle = stringResource(Res.string.settings_cloud_reset_confirm_title)
            val confirmLabel = stringResource(Res.string.settings_cloud_reset_confirm_action)
            val cancelLabel = stringResource(Res.string.common_cancel)
            // Cancelling only clears the pending action. The notification itself is left as it is.
            val onPendingDialogDismiss = remember(notifVm) { { notifVm.clearPendingAction() } }
            val onPendingResetConfirm =
                remember(vm, request, notifVm) {
                    {
                        // The reset is started first. The matching notification is dismissed only
                        // when the request carries an id, and then the pending action is cleared,
                        // which removes the dialog.
                        vm.resetCloudData()
                        request.notificationId?.let(notifVm::dismiss)
                        notifVm.clearPendingAction()
                    }
                }
            KeryxAlertDialog(
                title = dialogTitle,
                confirmLabel = confirmLabel,
                dismissLabel = cancelLabel,
                onDismissRequest = onPendingDialogDismiss,
                onConfirm = onPendingResetConfirm,
                text = {
                    Text(stringResource(Res.string.settings_cloud_reset_confirm_message))
                },
                destructive = true,
            )
        }

        is AppNotificationAction.ShowFeedDetail -> {
            // Keyed on the request, so each new request runs once even if the composable
            // recomposes.
            androidx.compose.runtime.LaunchedEffect(request) {
                vm.selectFilter(ArticleFilter.Feed(action.feedId))
                // paneForFeedDetail picks the pane for this layout, and onFocusPane routes it
                // through setFocusedPane.
                onFocusPane(paneForFeedDetail(layout))
                // Clearing the action makes pendingRequest null, so this effect leaves composition
                // once it has run.
                notifVm.clearPendingAction()
            }
        }

        is AppNotificationAction.ShowInfoDialog -> {
            // Both OK and dismiss only clear the pending action.
            KeryxAlertDialog(
                title = stringResource(Res.string.notification_detail_title),
                confirmLabel = stringResource(Res.string.common_ok),
                onDismissRequest = remember(notifVm) { { notifVm.clearPendingAction() } },
                onConfirm = remember(notifVm) { { notifVm.clearPendingAction() } },
                text = {
                    Text(infoDialogText(action.text))
                },
            )
        }

        else -> Unit
    }
}

@Composable
fun ForegroundAlertSnackbar(
    notifVm: NotificationCenterViewModel,
    hostState: SnackbarHostState?,
    windowFocused: Boolean,
) {
    // Non-touch devices have no host, so alerts are never shown as snackbars there.
    if (hostState == null) return
    val actionLabel = stringResource(Res.string.notification_snackbar_action)
    // Alerts are only surfaced while the window has focus.
    LaunchedEffect(hostState, windowFocused) {
        // The effect restarts on every change in window focus. Losing focus cancels the running
        // collection, and regaining it starts a new one.
        if (!windowFocused) return@LaunchedEffect
        // collectLatest cancels the previous body when a newer alert arrives. The suspended
        // showSnackbar then throws, so markAlertSurfaced is not reached for that older alert.
        notifVm.alertToSurface.filterNotNull().collectLatest { alert ->
            val result =
                hostState.showSnackbar(
                    message = alert.text.resolveNotificationText(),
                    actionLabel = actionLabel,
                )
            // The action button opens the alert; a dismissal or timeout does not.
            if (result == SnackbarResult.ActionPerformed) {
                notifVm.openAlert(alert)
            }
            // Runs after the snackbar closes, whether or not the action was pressed.
            notifVm.markAlertSurfaced(alert)
        }
    }
}

/**
 * Reads the feed list at the call, as the other state getters do.
 */
private fun feedsOf(state: State<List<Feeds>>): List<Feeds> = state.value
