package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import org.koin.compose.koinInject
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.buildOrderedFeedListRows
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost
import works.merc.keryx.app.ui.menu.MenuController
import works.merc.keryx.app.ui.navigation.AddFeedRequests
import works.merc.keryx.app.ui.navigation.Screen

/**
 * Main reader screen: hosts the feed list, article list and reader panes, the add-feed
 * dialog, the foreground alert snackbar and pending notification actions.
 */
@Composable
fun HomeScreen() {
    val model = koinInject<HomeViewModel>()
    val layoutModel = koinInject<HomeLayoutViewModel>()
    val notificationModel = koinInject<NotificationCenterViewModel>()
    val menuController = koinInject<MenuController>()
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

    // Saveable so the dialog, its URL and its token survive configuration changes; the token
    // changes to force a fresh dialog.
    val showAddFeedDialog = rememberSaveable { mutableStateOf(false) }
    val addFeedInitialUrl = rememberSaveable { mutableStateOf("") }
    val addFeedOpenToken = rememberSaveable { mutableStateOf(0) }

    // Open the add-feed dialog with a URL forwarded from another screen.
    // `release()` consumes the pending request for this screen.
    val addFeedRequests = koinInject<AddFeedRequests>()
    val pendingAddFeedUrl by addFeedRequests.pending.collectAsState()
    // Keyed on the pending value, so the effect reruns whenever a new URL is forwarded; release
    // returns null when nothing is pending for Home, which leaves the dialog closed.
    LaunchedEffect(pendingAddFeedUrl) {
        val pending = addFeedRequests.release(Screen.Home)
        if (pending != null) {
            openAddFeed(showAddFeedDialog, addFeedInitialUrl, addFeedOpenToken, pending)
        }
    }

    val dragOverlayState = remember { FeedDragOverlayState() }
    val fallbackReaderScrollHost = remember { FallbackReaderScrollHost() }

    // The snackbar host exists only on touch-primary devices; elsewhere it is null, the popup
    // below is skipped and the alert snackbar receives null.
    val snackbarHostState = if (isTouchPrimary()) remember { SnackbarHostState() } else null
    // The id is read when a copy runs, so it always uses the article selected at that moment.
    val copyArticleUrl = rememberArticleUrlCopier(snackbarHostState) { model.selectedArticle.value?.id }
    val shareArticle = rememberArticleSharer()
    // Null when the platform offers no sharer; remembered on the sharer so the callback keeps one
    // identity across recompositions.
    val shareRowCallback: ((ArticleListRow) -> Unit)? = remember(shareArticle) {
        shareArticle?.let { sharer -> { row: ArticleListRow -> sharer.share(row.url, row.title) } }
    }
    val shareArticleCallback: ((Articles) -> Unit)? = remember(shareArticle) {
        shareArticle?.let { sharer -> { article: Articles -> sharer.share(article.url, article.title) } }
    }
    val swipeNavigation = rememberArticleSwipeNavigation(model)
    val articleReturnRipplePulse = remember { mutableStateOf(0) }
    val articleListScrollTarget = remember { mutableStateOf(0) }
    val articleListScrollRequestId = remember { mutableStateOf(0) }
    val articleListFocusRequester = remember { FocusRequester() }
    val focusedPane = remember { mutableStateOf(layoutModel.initialFocusedPane) }
    val paneStateHolder = rememberSaveableStateHolder()
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Two text-input slots; the first non-null one is the active text input.
    val textInput = remember { mutableStateOf<HomeTextInput?>(null) }
    val fallbackTextInput = remember { mutableStateOf<HomeTextInput?>(null) }
    // The primary slot wins; the fallback slot counts only while the primary one is null.
    val activeTextInput = textInput.value ?: fallbackTextInput.value
    val textInputActive = activeTextInput != null

    val paneLayout = remember { mutableStateOf(PaneLayout.Triple) }
    // Saved across recreation, unlike transientFlag below, which resets to false.
    val persistedFlag = rememberSaveable { mutableStateOf(false) }
    val isWindowFocused = LocalWindowInfo.current.isWindowFocused
    // Shortcuts only run while the window has focus and no text input is active.
    val shortcutsActive = isWindowFocused && !textInputActive
    val transientFlag = remember { mutableStateOf(false) }
    // An open drawer counts only in layouts where the feed list is shown as a drawer.
    val feedDrawerOpen = feedListIsDrawer(paneLayout.value) && drawerState.isOpen
    val keyboardPane = keyboardPaneFor(focusedPane.value, feedDrawerOpen)
    val feedListKeysActive = feedListItemKeysActive(keyboardPane, textInputActive)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    val density = LocalDensity.current

    // searchBarVisible is the State holder rather than its value, so this lambda is rebuilt only
    // when the holder or a model instance changes, not on every visibility toggle.
    val rawGoBack = remember(searchBarVisible, model, layoutModel) {
        {
            goBack(model, paneLayout, focusedPane, searchBarVisible, articleReturnRipplePulse, layoutModel)
        }
    }
    // The controller is remembered only on scope, so it never sees a new rawGoBack; reading
    // through this updated state makes every back gesture run the goBack from the latest
    // composition without rebuilding the controller.
    val currentGoBack by rememberUpdatedState(rawGoBack)
    // Drives the reader's back gesture and falls back to the latest goBack.
    val readerBackController = remember(scope) {
        ReaderBackController(scope = scope, onBack = { currentGoBack() })
    }
    // derivedStateOf lets readers recompose only when the boolean flips, not on every gesture
    // update.
    val showsListBehind = remember(readerBackController) {
        derivedStateOf { readerBackController.gesture.showsListBehind }
    }
    val acceptsNewGesture = remember(readerBackController) {
        derivedStateOf { readerBackController.gesture.acceptsNewGesture }
    }

    // Publish whether the feed list currently owns its item keys.
    LaunchedEffect(feedListKeysActive) {
        menuController.feedListKeysActive.value = feedListKeysActive
    }

    // Rows are rebuilt only when one of these inputs changes; feeds.value is read here so a new
    // feed list also invalidates the cache.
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
        menuController.commands.collect { command ->
            handleMenuCommand(
                command = command,
                showAddFeedDialog = showAddFeedDialog,
                addFeedInitialUrl = addFeedInitialUrl,
                addFeedOpenToken = addFeedOpenToken,
                model = model,
                paneLayout = paneLayout,
                layoutModel = layoutModel,
                focusedPane = focusedPane,
                copyArticleUrl = copyArticleUrl,
                feeds = feeds,
                scope = scope,
                clipboard = clipboard,
            )
        }
    }

    // Zero content insets, so innerPadding carries no system-bar insets and panes handle their
    // own.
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
                shareArticle = shareArticleCallback,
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
        // Non-focusable so the popup never takes keyboard focus from the panes, and it ignores
        // outside clicks so a tap elsewhere does not remove it.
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

    ForegroundAlertSnackbar(
        model = notificationModel,
        snackbarHostState = snackbarHostState,
        isWindowFocused = isWindowFocused,
    )

    if (showAddFeedDialog.value) {
        // A new open token recreates the dialog with fresh state.
        key(addFeedOpenToken.value) {
            // Both callbacks only hide the dialog; closing keeps the URL and token for the next
            // open.
            AddFeedDialog(
                model,
                feeds.value,
                { showAddFeedDialog.value = false },
                { showAddFeedDialog.value = false },
                addFeedInitialUrl.value,
            )
        }
    }

    PendingNotificationActionHost(
        model = model,
        notificationModel = notificationModel,
        paneLayout = paneLayout.value,
        setFocusedPane = { pane -> setFocusedPane(layoutModel, focusedPane, pane) },
    )
}
