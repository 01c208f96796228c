package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.platform.ClipboardEntries
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.hasUsableUrl
import works.merc.keryx.app.presentation.home.nextFeedListRow
import works.merc.keryx.app.ui.article.FallbackReaderScrollHost
import works.merc.keryx.app.ui.article.LocalFallbackReaderScrollHost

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
private fun openAddFeed(
    state: MutableState<Boolean>,
    searchText: MutableState<String>,
    requestCount: MutableState<Int>,
    prefillUrl: String = "",
) {
    val open = state.value
    // When the dialog is already open and no URL is given, return early so the search text is not
    // cleared.
    if (open && prefillUrl.isEmpty()) return
    searchText.value = prefillUrl
    (requestCount.value + 1).setAddFeedRequestCount(requestCount)
    true.setAddFeedOpen(state)
}

private fun HomePane.setFocusedPane(
    layoutViewModel: HomeLayoutViewModel,
    state: MutableState<HomePane>,
) {
    // Equal panes return early, so the view model is only told about real changes.
    if (this == state.value) return
    state.value = this
    layoutViewModel.setFocusedPane(this)
}

private fun FocusRequester.returnKeyboardFocusToRoot(): Boolean = requestFocus()

private fun HomePane.activatePane(
    focusRequester: FocusRequester,
    layoutViewModel: HomeLayoutViewModel,
    state: MutableState<HomePane>,
) {
    // Root focus is requested first, then the pane switch, for both clicks and key input.
    focusRequester.returnKeyboardFocusToRoot()
    setFocusedPane(layoutViewModel, state)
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
    // Pulls keyboard focus back to the root before the pane switch and selection step.
    focusRequester.returnKeyboardFocusToRoot()
    HomePane.ArticleList.setFocusedPane(layoutViewModel, state)
    // Zero counts as forward; only a negative direction steps back.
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
    // Passes the pane's ordinal plus one, so the first HomePane entry is reported as 1, never 0.
    when (homeBackAction(paneLayout.value, currentPane.value.ordinal + 1, searchBarVisible.value)) {
        HomeBackAction.CloseSearchBar -> {
            homeViewModel.setSearchBarVisible(false)
            // Closing the search bar consumes this back press; the focused pane stays where it is.
            return
        }
        HomeBackAction.PopPane -> {
            // Checked against the pane being left, so this must run before the focused pane
            // changes below.
            if (shouldFlashReturnedArticle(paneLayout.value, currentPane.value)) {
                (readerBackFlashRequestCount.value + 1).setBackFlashCount(readerBackFlashRequestCount)
            }
            // Steps to the previous entry in HomePane declaration order. From the first entry the
            // index is -1 and nothing moves.
            val i = currentPane.value.ordinal - 1
            if (i >= 0) HomePane.entries[i].setFocusedPane(layoutViewModel, currentPane)
        }
        HomeBackAction.None -> Unit
    }
}

private fun moveFeedSelection(
    visibleRows: List<FeedListRowSelection>,
    selectionState: State<FeedListRowSelection?>,
    homeViewModel: HomeViewModel,
    direction: Int,
) {
    // A null row leaves the current filter and selection unchanged.
    val selection =
        nextFeedListRow(
            selectionState.value,
            visibleRows,
            direction,
        ) ?: return
    // Passes the filter and the row that produced it, so both stay in step.
    homeViewModel.selectFilter(selection.filter, selection)
}

/** Open the selected article's URL in the browser, if allowed. */
private fun openSelectedInBrowser(homeViewModel: HomeViewModel) {
    // With no selected article, null is passed.
    openInBrowserIfAllowed(homeViewModel.selectedArticle.value?.url)
}

/** Copy the selected article's URL. */
private fun copySelectedUrl(
    homeViewModel: HomeViewModel,
    urlCopier: ArticleUrlCopier,
) {
    // No selected article means nothing is copied.
    val article = homeViewModel.selectedArticle.value ?: return
    urlCopier.copy(article.url, article.id)
}

/**
 * Show the search bar, focus the pane that holds it (the feed list in the
 * triple layout, else the article list), then request focus for the field.
 */
private fun focusSearch(
    homeViewModel: HomeViewModel,
    paneLayout: MutableState<PaneLayout>,
    layoutViewModel: HomeLayoutViewModel,
    currentPane: MutableState<HomePane>,
) {
    // Order: the bar is shown and its pane focused before focus is requested for the field.
    homeViewModel.setSearchBarVisible(true)
    (if (paneLayout.value == PaneLayout.Triple) HomePane.FeedList else HomePane.ArticleList)
        .setFocusedPane(layoutViewModel, currentPane)
    homeViewModel.requestSearchFocus()
}

/** Copy the selected feed's URL, if it is usable. */
private fun copySelectedFeedUrl(
    homeViewModel: HomeViewModel,
    feedState: State<List<Feeds>>,
    scope: CoroutineScope,
    clipboard: Clipboard,
) {
    val feed = homeViewModel.selectedFeeds(feedState) ?: return
    // A missing or unusable URL copies nothing and leaves the clipboard as it was.
    val url = feed.url ?: return
    if (!hasUsableUrl(url)) return
    // Clipboard.setClipEntry suspends, so the write runs in the given scope and finishes after
    // this returns.
    scope.launch { clipboard.setClipEntry(ClipboardEntries.ofText(url)) }
}

/** Copy the selected feed's site URL, if it is usable. */
private fun copySelectedFeedSiteUrl(
    homeViewModel: HomeViewModel,
    feedState: State<List<Feeds>>,
    scope: CoroutineScope,
    clipboard: Clipboard,
) {
    val feed = homeViewModel.selectedFeeds(feedState) ?: return
    // Same checks as the feed URL copy, applied to site_url.
    val siteUrl = feed.site_url ?: return
    if (!hasUsableUrl(siteUrl)) return
    scope.launch { clipboard.setClipEntry(ClipboardEntries.ofText(siteUrl)) }
}

/** The feed picked by the current feed filter, if any. */
private fun HomeViewModel.selectedFeeds(feedState: State<List<Feeds>>): Feeds? {
    // Only a feed filter selects a feed; any other filter yields null.
    val feedFilter = filter.value as? ArticleFilter.Feed ?: return null
    // Null when the filtered feed is not in the current list. With duplicate ids, the first match
    // wins.
    return feedState.value.firstOrNull { it.id == feedFilter.feedId }
}

/**
 * Scaffold content: provides the snackbar host and the reader scroll host to the
 * home body, and requests root focus once. The scaffold padding is not used.
 */
@Composable
private fun HomeScreenContent(
    snackbarHostState: SnackbarHostState,
    readerScrollHost: FallbackReaderScrollHost,
    focusRequester: FocusRequester,
    isSearchSlotFocused: Boolean,
    isFeedListLevelFocused: Boolean,
    homeViewModel: HomeViewModel,
    isWideWindow: Boolean,
    searchInput: HomeTextInput,
    layoutViewModel: HomeLayoutViewModel,
    focusedPane: HomePane,
    feedState: State<List<Feeds>>,
    feedListRows: List<FeedListRowSelection>,
    coroutineScope: CoroutineScope,
    drawerState: DrawerState,
    pendingUndoArticle: MutableState<Articles?>,
    showReader: MutableState<Boolean>,
    articles: State<List<Articles?>>,
    unreadCounts: State<Map<String, Long>>,
    selectedArticleId: MutableState<String?>,
    keyboardShift: MutableState<Dp>,
    feedListDragOverlay: FeedDragOverlayState,
    feedListScrollRequestCount: MutableState<Int>,
    articleListScrollRequestCount: MutableState<Int>,
    pendingUndoState: State<PendingUndo?>,
    readerBackController: ReaderBackController,
    databaseNotReadyNotice: MutableState<String?>,
    syncStatus: State<FeedSyncStatus>,
    offlineMode: State<OfflineModeStatus>,
    isRefreshing: State<Boolean>,
    isReaderFullscreen: Boolean,
    readerFontScale: MutableState<Float>,
    showSettings: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    density: Density,
    notificationCenter: NotificationCenterViewModel,
    urlCopier: ArticleUrlCopier,
    onOpenArticle: (String) -> Unit,
    onPageSettled: (String) -> Unit,
    openArticleId: MutableState<String?>,
    saveableStateHolder: SaveableStateHolder,
    readerSwipeData: State<ReaderSwipeData>,
    readerSwipeNavigation: ArticleSwipeNavigation,
    currentPage: MutableState<String?>,
    paddingValues: PaddingValues,
) {
    // Both locals reach only HomeScreenBody and what it composes.
    CompositionLocalProvider(
        LocalSnackbarHostState provides snackbarHostState,
        LocalFallbackReaderScrollHost provides readerScrollHost,
    ) {
        HomeScreenBody(
            focusRequester = focusRequester,
            isSearchSlotFocused = isSearchSlotFocused,
            isFeedListLevelFocused = isFeedListLevelFocused,
            homeViewModel = homeViewModel,
            isWideWindow = isWideWindow,
            searchInput = searchInput,
            layoutViewModel = layoutViewModel,
            focusedPane = focusedPane,
            feedState = feedState,
            feedListRows = feedListRows,
            coroutineScope = coroutineScope,
            readerScrollHost = readerScrollHost,
            drawerState = drawerState,
            pendingUndoArticle = pendingUndoArticle,
            showReader = showReader,
            articles = articles,
            unreadCounts = unreadCounts,
            selectedArticleId = selectedArticleId,
            keyboardShift = keyboardShift,
            feedListDragOverlay = feedListDragOverlay,
            feedListScrollRequestCount = feedListScrollRequestCount,
            articleListScrollRequestCount = articleListScrollRequestCount,
            pendingUndoState = pendingUndoState,
            readerBackController = readerBackController,
            databaseNotReadyNotice = databaseNotReadyNotice,
            syncStatus = syncStatus,
            offlineMode = offlineMode,
            isRefreshing = isRefreshing,
            isReaderFullscreen = isReaderFullscreen,
            readerFontScale = readerFontScale,
            showSettings = showSettings,
            showAbout = showAbout,
            density = density,
            notificationCenter = notificationCenter,
            urlCopier = urlCopier,
            onOpenArticle = onOpenArticle,
            onPageSettled = onPageSettled,
            openArticleId = openArticleId,
            saveableStateHolder = saveableStateHolder,
            readerSwipeData = readerSwipeData,
            readerSwipeNavigation = readerSwipeNavigation,
            currentPage = currentPage,
        )
    }
    // Keyed on Unit, so it runs once when this content enters composition, not on recomposition.
    // It runs after composition is applied.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }
}
