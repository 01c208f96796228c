/*
 * The article list pane: a top bar (the feed-list button in narrow layouts, the selection's name,
 * search and the list menu), the search field, the list-mode rail, and the articles of the
 * selection or the search results, with pull to refresh and the new-articles pill.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.searchTerms
import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.displayTitle
import works.merc.keryx.app.platform.NativeCheckMenuItem
import works.merc.keryx.app.platform.NativeMenuAnchor
import works.merc.keryx.app.platform.NativeMenuItem
import works.merc.keryx.app.platform.NativeMenuSeparator
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.home.ArticleListBody
import works.merc.keryx.app.presentation.home.ArticleListMode
import works.merc.keryx.app.presentation.home.ArticleSwipeAction
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.VisibleRange
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_all_feeds
import works.merc.keryx.app.resources.home_list_mode
import works.merc.keryx.app.resources.home_list_mode_all
import works.merc.keryx.app.resources.home_list_mode_starred
import works.merc.keryx.app.resources.home_list_mode_unread
import works.merc.keryx.app.resources.home_no_articles
import works.merc.keryx.app.resources.home_no_feeds
import works.merc.keryx.app.resources.home_no_starred_articles
import works.merc.keryx.app.resources.home_open_feed_list
import works.merc.keryx.app.resources.home_open_feed_list_with_notifications
import works.merc.keryx.app.resources.home_search
import works.merc.keryx.app.resources.home_search_clear
import works.merc.keryx.app.resources.home_search_no_results
import works.merc.keryx.app.resources.home_search_placeholder
import works.merc.keryx.app.resources.home_search_too_short
import works.merc.keryx.app.resources.home_search_try_all_feeds
import works.merc.keryx.app.resources.home_sort_newest
import works.merc.keryx.app.resources.home_sort_oldest
import works.merc.keryx.app.resources.home_starred
import works.merc.keryx.app.resources.menu_view_hide_read
import works.merc.keryx.app.resources.menu_view_mark_all_read
import works.merc.keryx.app.ui.common.KeryxPaneTopBar
import works.merc.keryx.app.ui.common.KeryxTextField
import works.merc.keryx.app.ui.common.SegmentedControl
import works.merc.keryx.app.ui.common.TooltipIconButton

/**
 * The article list. A click selects a row, which opens it in the reader, and runs
 * [onOpenArticle], which brings the reader pane forward where it is hidden.
 * [onOpenDrawer] is the feed-list button of the drawer layouts, null where the feed list is a
 * pane. The search field shows here with [showSearchField] while the search bar is visible.
 * A change of [scrollRequestId] scrolls the list to row [scrollTarget].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ArticleListPane(
    vm: HomeViewModel,
    notificationModel: NotificationCenterViewModel,
    focused: Boolean,
    onActivated: () -> Unit,
    onOpenArticle: () -> Unit,
    onCopyUrl: (ArticleListRow) -> Unit,
    onOpenInBrowser: (ArticleListRow) -> Unit,
    onShare: ((ArticleListRow) -> Unit)?,
    onSearchInputChange: (HomeTextInput?) -> Unit,
    modifier: Modifier = Modifier,
    showSearchField: Boolean = false,
    onOpenDrawer: (() -> Unit)? = null,
    returnRipplePulse: Int = 0,
    scrollTarget: Int = 0,
    scrollRequestId: Int = 0,
) {
    // Every list input is collected from the view model as state, so a change in any of them
    // recomposes the pane.
    val articles by vm.articles.collectAsState()
    val body by vm.articleListBody.collectAsState()
    val searchBarVisible by vm.searchBarVisible.collectAsState()
    val searchActive by vm.searchActive.collectAsState()
    val searchQuery by vm.searchQuery.collectAsState()
    val searchResults by vm.searchResults.collectAsState()
    val searching by vm.searching.collectAsState()
    val selectedId by vm.selectedArticleId.collectAsState()
    val feeds by vm.feeds.collectAsState()
    val filter by vm.filter.collectAsState()
    val listMode by vm.listMode.collectAsState()
    // Kept as a State rather than a delegated value so the pill's click can pass it to
    // scrollToNewArticles, which then reads the order when it runs, not when the click was set up.
    val newestFirstState = vm.newestFirst.collectAsState()
    val newArticleCount by vm.newArticleCount.collectAsState()
    // A set of filters being refreshed; the pull indicator below only checks whether the current
    // filter is in it.
    val pullRefreshing by vm.pullRefreshingFilters.collectAsState()

    // While search is active the list shows the articles of the search results instead of the
    // selection's articles. Every row-based step below uses this same list.
    val rows = if (searchActive) searchResults.map { it.article } else articles
    // Maps each result's article id to its marked title for highlighting. Outside search the map
    // is null, so rows get no marked titles.
    val titleMarkedById = if (searchActive) searchResults.associate { it.article.id to it.titleMarked } else null
    // Feed id to display title, so each row can be labelled with its feed.
    val feedTitles = feeds.associate { it.id to it.displayTitle() }
    // Only feeds with a favicon_url get an entry, so a row whose feed has none looks up null.
    val feedFavicons = feeds.mapNotNull { feed -> feed.favicon_url?.let { feed.id to it } }.toMap()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Remembered once per pane and handed to every row, so all rows share the same lockout.
    val swipeLockout = remember { VerticalGestureLockout() }
    // The row renderer is rebuilt on each recomposition from the current rows and state, while the
    // remembered lambdas keep their identity. Selecting a row first activates this pane, then
    // selects the article in the view model, then runs onOpenArticle, so the reader is brought
    // forward only after the selection has changed.
    val rowContent = ArticleListItemContent(
        items = rows,
        titleMarkedById = titleMarkedById,
        searchHighlight = searchHighlightSpanStyle(isTouchPrimary(), MaterialTheme.colorScheme),
        feedTitles = feedTitles,
        feedFavicons = feedFavicons,
        selectedId = selectedId,
        rowMetrics = rememberArticleRowMetrics(),
        onShareArticle = onShare,
        returnRipplePulse = returnRipplePulse,
        focused = focused,
        onSelectArticle = remember(vm, onActivated, onOpenArticle) { { row -> onActivated(); vm.selectArticle(row); onOpenArticle() } },
        onSetRead = remember(vm) { vm::setRead },
        onSetStarred = remember(vm) { vm::setStarred },
        onCopyArticleUrl = onCopyUrl,
        onOpenArticleInBrowser = onOpenInBrowser,
        swipeLockout = swipeLockout,
        onSwipeArticle = remember(vm) { { row, action -> swipeArticle(vm, row, action) } },
        onActivated = onOpenArticle,
        rowStrings = rememberArticleRowStrings(),
    )

    // The ids of the visible rows: the new-articles pill counts what lies beyond them.
    val currentRows by rememberUpdatedState(rows)
    // Keyed on the list state and view model only, so the flow keeps running across
    // recompositions. It reads the item keys, which are article ids, and drops any key that is not
    // a String.
    LaunchedEffect(listState, vm) {
        // distinctUntilChanged stops a relayout that leaves the same ids on screen from reporting
        // again; an empty screen reports a null range.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.mapNotNull { it.key as? String } }
            .distinctUntilChanged()
            .collect { ids ->
                vm.setVisibleRange(if (ids.isEmpty()) null else VisibleRange(ids.first(), ids.last()))
                // The same visible ids are then reported as seen, after the range has been set.
                vm.markArticlesSeen(ids)
            }
    }
    // Keyed on the request id alone: a new id scrolls even to the same target, and id 0 means no
    // request. currentRows comes through rememberUpdatedState, so the effect reads the rows of the
    // latest composition without being restarted by them.
    LaunchedEffect(scrollRequestId) {
        if (scrollRequestId != 0 && currentRows.isNotEmpty()) {
            // The target is clamped into the list: target 12 with 5 rows scrolls to index 4, and
            // -3 scrolls to 0. The non-empty check keeps lastIndex from being -1.
            listState.scrollToIndexIfNeeded(scrollTarget.coerceIn(0, currentRows.lastIndex))
        }
    }
    // The list follows each change of selection. A selection not among the current rows, or none,
    // gives index -1 and leaves the list where it is.
    LaunchedEffect(selectedId) {
        val index = currentRows.indexOfFirst { it.id == selectedId }
        if (index >= 0) listState.scrollToIndexIfNeeded(index)
    }

    Column(modifier.paneActivation(onActivated)) {
        ArticleListTopBar(vm, notificationModel, filter, onOpenDrawer)
        // The search field appears only when the caller asks for it and the view model says the
        // bar is visible. hideOnClear makes its Clear button hide the bar as well.
        if (showSearchField && searchBarVisible) SearchField(vm, onSearchInputChange, hideOnClear = true)
        // The list-mode control is hidden during search; rows then come from the search results
        // whatever the mode is.
        if (!searchActive) {
            Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                // Under the Starred filter the Starred mode is dropped, leaving All and Unread.
                // Every other filter shows all three.
                SegmentedControl(
                    options = listOf(
                        ArticleListMode.All to stringResource(Res.string.home_list_mode_all),
                        ArticleListMode.Unread to stringResource(Res.string.home_list_mode_unread),
                        ArticleListMode.Starred to stringResource(Res.string.home_list_mode_starred),
                    ).filter { filter != ArticleFilter.Starred || it.first != ArticleListMode.Starred },
                    selected = listMode,
                    onSelect = vm::setListMode,
                    label = stringResource(Res.string.home_list_mode),
                )
            }
        }
        // The spinner shows only while the current filter is among those being refreshed, so a
        // refresh of another filter shows nothing here.
        PullToRefreshBox(
            isRefreshing = filter in pullRefreshing,
            onRefresh = vm::pullToRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // The first matching case wins, so the order matters. Pending, and a search still
            // running with no rows, give an empty hint, which still replaces the list. NoFeeds
            // beats every search case. A query with no usable terms gives the too-short hint
            // before any result check. With no results and a filter other than All, the hint
            // suggests all feeds instead of saying nothing was found. Null means there are rows
            // and the list is drawn.
            val hint = when {
                body == ArticleListBody.Pending -> ""
                body == ArticleListBody.NoFeeds -> stringResource(Res.string.home_no_feeds)
                searchActive && searchTerms(searchQuery).isEmpty() -> stringResource(Res.string.home_search_too_short)
                searchActive && rows.isEmpty() && searching -> ""
                searchActive && rows.isEmpty() && filter != ArticleFilter.All -> stringResource(Res.string.home_search_try_all_feeds)
                searchActive && rows.isEmpty() -> stringResource(Res.string.home_search_no_results)
                // An empty list under the Starred filter or the Starred mode gets the starred
                // wording rather than the general one.
                rows.isEmpty() && (filter == ArticleFilter.Starred || listMode == ArticleListMode.Starred) ->
                    stringResource(Res.string.home_no_starred_articles)
                rows.isEmpty() -> stringResource(Res.string.home_no_articles)
                else -> null
            }
            if (hint != null) {
                CenteredHint(hint)
            } else {
                // Items are keyed by article id, the same keys the visible-range effect reads
                // back, and each row is drawn by rowContent from its index.
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    items(rows.size, key = { rows[it].id }) { index -> rowContent(this, index) }
                }
            }
            // The pill counts nothing during search. With newest first it points up and sits at
            // the top; otherwise it points down at the bottom. A click marks all new articles seen
            // before the scroll starts, and the scroll runs in the pane's scope on the latest
            // rows.
            NewArticlesPill(
                count = if (searchActive) 0 else newArticleCount,
                up = newestFirstState.value,
                onClick = {
                    vm.markAllNewArticlesSeen()
                    scope.launch { scrollToNewArticles(listState, currentRows, newestFirstState) }
                },
                modifier = Modifier
                    .align(if (newestFirstState.value) Alignment.TopCenter else Alignment.BottomCenter)
                    .padding(8.dp),
            )
        }
    }
}

/** The pane's top bar: feed-list button, the selection's name, search and the list menu. */
@Composable
private fun ArticleListTopBar(
    vm: HomeViewModel,
    notificationModel: NotificationCenterViewModel,
    filter: ArticleFilter,
    onOpenDrawer: (() -> Unit)?,
) {
    val feeds by vm.feeds.collectAsState()
    val labels by vm.tagFolderLabels.collectAsState()
    val folders by vm.folders.collectAsState()
    val tags by vm.tags.collectAsState()
    val listMode by vm.listMode.collectAsState()
    val newestFirst by vm.newestFirst.collectAsState()
    val canHideRead by vm.canHideRead.collectAsState()
    // An id no longer among the feeds, folders or tags gives an empty title. Folder and tag names
    // go through the shared labels and nameWithOrdinal.
    val title = when (filter) {
        ArticleFilter.All -> stringResource(Res.string.home_all_feeds)
        ArticleFilter.Starred -> stringResource(Res.string.home_starred)
        is ArticleFilter.Feed -> feeds.firstOrNull { it.id == filter.feedId }?.displayTitle().orEmpty()
        is ArticleFilter.Folder -> folders.firstOrNull { it.id == filter.folderId }?.let { nameWithOrdinal(labels.folder(it.id, it.name)) }.orEmpty()
        is ArticleFilter.Tag -> tags.firstOrNull { it.id == filter.tagId }?.let { nameWithOrdinal(labels.tag(it.id, it.name)) }.orEmpty()
    }
    // With notifications waiting, the feed-list button's label states their count through the
    // plural resource; with none, the plain label is used.
    val notificationCount = notificationCountOf(notificationModel)
    val openListLabel = if (notificationCount > 0) {
        pluralStringResource(Res.plurals.home_open_feed_list_with_notifications, notificationCount, notificationCount)
    } else {
        stringResource(Res.string.home_open_feed_list)
    }
    // Labels are resolved here so the menu entries below are built from plain strings.
    val searchLabel = stringResource(Res.string.home_search)
    // Unlike the segmented control, the menu always offers all three modes, Starred included,
    // whatever the filter.
    val modeLabels = listOf(
        ArticleListMode.All to stringResource(Res.string.home_list_mode_all),
        ArticleListMode.Unread to stringResource(Res.string.home_list_mode_unread),
        ArticleListMode.Starred to stringResource(Res.string.home_list_mode_starred),
    )
    val newestLabel = stringResource(Res.string.home_sort_newest)
    val oldestLabel = stringResource(Res.string.home_sort_oldest)
    val hideReadLabel = stringResource(Res.string.menu_view_hide_read)
    val markAllReadLabel = stringResource(Res.string.menu_view_mark_all_read)
    // navigationIcon is null when onOpenDrawer is null, so pane layouts show no feed-list button.
    // In the menu, the checked mode follows listMode, exactly one of newest and oldest is checked,
    // Hide read is enabled only with canHideRead, and Mark all read is always enabled.
    KeryxPaneTopBar(
        modifier = Modifier.padding(horizontal = 4.dp),
        navigationIcon = onOpenDrawer?.let { open ->
            {
                TooltipIconButton(tooltip = openListLabel, onClick = open) {
                    // The badge is drawn only for a positive count and shows the number itself.
                    BadgedBox(badge = { if (notificationCount > 0) Badge { Text("$notificationCount") } }) {
                        Icon(Icons.Filled.Menu, contentDescription = openListLabel)
                    }
                }
            }
        },
        title = { Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        kebabSlot = {
            NativeMenuAnchor(
                items = {
                    modeLabels.map { (mode, label) -> NativeCheckMenuItem(label, checked = listMode == mode, onClick = { vm.setListMode(mode) }) } +
                        NativeMenuSeparator +
                        NativeCheckMenuItem(newestLabel, checked = newestFirst, onClick = { vm.setNewestFirst(true) }) +
                        NativeCheckMenuItem(oldestLabel, checked = !newestFirst, onClick = { vm.setNewestFirst(false) }) +
                        NativeMenuSeparator +
                        NativeMenuItem(hideReadLabel, enabled = canHideRead, onClick = vm::hideRead) +
                        NativeMenuItem(markAllReadLabel, onClick = vm::markAllRead)
                },
            ) { onOpen ->
                TooltipIconButton(tooltip = stringResource(Res.string.home_list_mode), onClick = onOpen) {
                    Icon(Icons.Filled.MoreVert, contentDescription = stringResource(Res.string.home_list_mode))
                }
            }
        },
    ) {
        // The search button only asks the view model for search focus. SearchField takes focus
        // when searchFocusRequests changes.
        TooltipIconButton(tooltip = searchLabel, onClick = vm::requestSearchFocus) {
            Icon(Icons.Filled.Search, contentDescription = searchLabel)
        }
    }
}

/**
 * The search field; it takes focus on each search request and reports itself while focused.
 * Clear empties the query, and with [hideOnClear] hides the search bar too.
 */
@Composable
internal fun SearchField(vm: HomeViewModel, onSearchInputChange: (HomeTextInput?) -> Unit, hideOnClear: Boolean) {
    val query by vm.searchQuery.collectAsState()
    val focusRequests by vm.searchFocusRequests.collectAsState()
    // One requester per field instance, attached to the text field below.
    val requester = remember { FocusRequester() }
    val clearLabel = stringResource(Res.string.home_search_clear)
    Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), contentAlignment = Alignment.CenterEnd) {
        // Each edit goes straight to setSearchQuery, and the keyboard's Search action adds
        // nothing. A focus change reports SearchField when focused and null when not.
        KeryxTextField(
            value = query,
            onValueChange = vm::setSearchQuery,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged { onSearchInputChange(if (it.isFocused) HomeTextInput.SearchField else null) },
            label = stringResource(Res.string.home_search_placeholder),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {}),
        )
        // Clear empties the query. With hideOnClear it also hides the bar, and this pane then
        // stops showing the field.
        TooltipIconButton(tooltip = clearLabel, onClick = { vm.setSearchQuery(""); if (hideOnClear) vm.setSearchBarVisible(false) }) {
            Icon(Icons.Filled.Close, contentDescription = clearLabel)
        }
    }
    // Keyed on the request counter: each new value above zero focuses the field. At zero, before
    // any request, the field leaves focus alone when it first appears.
    LaunchedEffect(focusRequests) { if (focusRequests > 0) requester.requestFocus() }
    // On leaving the composition the field reports null, so a field removed while focused is no
    // longer reported as the active input.
    DisposableEffect(Unit) { onDispose { onSearchInputChange(null) } }
}

/** Marks [row] read or unread, or stars or unstars it, as the swipe or its accessibility action asked. */
private fun swipeArticle(vm: HomeViewModel, row: ArticleListRow, action: ArticleSwipeAction) = when (action) {
    // Each swipe action maps to one read or starred call with the matching flag.
    ArticleSwipeAction.MarkRead -> vm.setRead(row, true)
    ArticleSwipeAction.MarkUnread -> vm.setRead(row, false)
    ArticleSwipeAction.Star -> vm.setStarred(row, true)
    ArticleSwipeAction.Unstar -> vm.setStarred(row, false)
}

/** The ripple pulse for row [articleId]: [pulse] on the selected row (the one the reader returned from), else 0. */
internal fun ripplePulseFor(articleId: String, selectedId: String?, pulse: Int): Int = if (articleId == selectedId) pulse else 0
