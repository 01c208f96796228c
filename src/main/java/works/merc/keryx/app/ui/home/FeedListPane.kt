/*
 * The feed list pane: its toolbar, the All and Starred rows, the folder groups with their feeds,
 * the tags with their feeds, and the notification-centre row. It owns the inline rename and the
 * feed-list dialogs, runs the menu commands that act on the selected row, and hosts the reorder
 * drag with its auto-scroll.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.platform.ClipboardEntries
import works.merc.keryx.app.platform.hasNativeAppMenu
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.FeedListSelectionTarget
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.feedsForTag
import works.merc.keryx.app.presentation.home.groupFeedsByFolder
import works.merc.keryx.app.presentation.home.isDuplicateFolderName
import works.merc.keryx.app.presentation.home.isDuplicateTagName
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_all_feeds
import works.merc.keryx.app.resources.home_folder_name_duplicate
import works.merc.keryx.app.resources.home_starred
import works.merc.keryx.app.resources.home_tag_name_duplicate
import works.merc.keryx.app.resources.home_tags
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.menu.MenuController

/** Width of the band at the list's edges where a drag scrolls it, and the top scroll speed. */
private val AUTO_SCROLL_EDGE_ZONE = 48.dp
/**
 * The fastest auto-scroll, in dp per second; it is turned into pixels per second below with the
 * current density, alongside the edge band.
 */
private const val AUTO_SCROLL_MAX_SPEED_DP_PER_SEC = 800f

/**
 * The feed list. A click on a row selects its filter, then [onSelectionAdvance] runs (the
 * drawer closes and the article list takes focus); opening a row's context menu only selects it. [onTextInputChange] reports the inline
 * rename field while it is open, so the keyboard shortcuts stand back. With [onSearchInputChange]
 * the article search field sits under the toolbar (the three-pane layout).
 */
@Composable
internal fun FeedListPane(
    vm: HomeViewModel,
    notificationModel: NotificationCenterViewModel,
    focused: Boolean,
    dragOverlayState: FeedDragOverlayState,
    onActivated: () -> Unit,
    onAddFeedClick: () -> Unit,
    onTextInputChange: (HomeTextInput?) -> Unit,
    modifier: Modifier = Modifier,
    onSelectionAdvance: () -> Unit = {},
    onSearchInputChange: ((HomeTextInput?) -> Unit)? = null,
) {
    // These are kept as State objects, not just their values, because several of them are handed
    // on as-is to the menu command collector and to the tag feed rows, which read them later.
    val feedsState = vm.feeds.collectAsState()
    val foldersState = vm.folders.collectAsState()
    val tagsState = vm.tags.collectAsState()
    val feedTagMapState = vm.feedTagMap.collectAsState()
    val unreadByFeedState = vm.unreadCountsByFeed.collectAsState()
    val selectedRowState = vm.selectedRowInstance.collectAsState()
    val filterState = vm.filter.collectAsState()
    val selectionTargetState = vm.selectionTarget.collectAsState()
    val feeds = feedsState.value
    val folders = foldersState.value
    val tags = tagsState.value
    // The remaining flows are read only here, so property delegation is enough for them.
    val collapsedFolderIds by vm.collapsedFolderIds.collectAsState()
    val expandedTagIds by vm.expandedTagIds.collectAsState()
    val refreshingFeedIds by vm.refreshingFeedIds.collectAsState()
    val refreshingFolderIds by vm.refreshingFolderIds.collectAsState()
    val feedProblems by vm.feedProblems.collectAsState()
    val labels by vm.tagFolderLabels.collectAsState()
    val cloudConnected by vm.cloudConnected.collectAsState()
    val notifications by notificationModel.items.collectAsState()

    // Only one row can be renamed at a time, because a single target is held for the whole pane.
    // These remembered states are written by the rows, the menu command collector and the dialogs
    // alike.
    val inlineEdit = remember { mutableStateOf<InlineEditTarget?>(null) }
    val showAddFolder = remember { mutableStateOf(false) }
    val showAddTag = remember { mutableStateOf(false) }
    val confirmingUnsubscribeFeed = remember { mutableStateOf<Feeds?>(null) }
    val confirmingDeleteFolder = remember { mutableStateOf<Folders?>(null) }
    val confirmingDeleteTag = remember { mutableStateOf<Tags?>(null) }
    val creatingFolderForFeedId = remember { mutableStateOf<String?>(null) }
    val creatingTagForFeedId = remember { mutableStateOf<String?>(null) }

    // The menu controller is injected; its commands act on the selected row through the states
    // passed to the collector below.
    val menuController = koinInject<MenuController>()
    // The collection is keyed on the view model, so it restarts with a fresh collector if the pane
    // gets another view model.
    LaunchedEffect(vm) {
        menuController.commands.collect(
            FeedListMenuCommandCollector(
                showAddFolder, showAddTag, vm, selectionTargetState, selectedRowState, inlineEdit,
                confirmingUnsubscribeFeed, confirmingDeleteFolder, confirmingDeleteTag,
                creatingFolderForFeedId, creatingTagForFeedId,
            ),
        )
    }
    // A rename is open exactly while an inline edit target is set.
    val editing = inlineEdit.value != null
    // When editing flips, the old effect's disposal reports null first, then the new effect
    // reports the row name editor or null. Leaving the pane also reports null, so the shortcuts
    // are never left held back.
    DisposableEffect(editing) {
        onTextInputChange(if (editing) HomeTextInput.RowNameEditor else null)
        onDispose { onTextInputChange(null) }
    }

    // Setting a clip entry suspends, so each copy is launched in the pane's coroutine scope.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboard.current
    // The copier is remembered per clipboard, so the rows receive the same lambda across
    // recompositions.
    val copyUrl: (String) -> Unit = remember(clipboard) {
        { url -> scope.launch { clipboard.setClipEntry(ClipboardEntries.ofText(url)) } }
    }
    // Labels keyed by id, built once per composition for the feed rows' tag and folder menus.
    val tagLabels = tags.associate { it.id to nameWithOrdinal(labels.tag(it.id, it.name)) }
    val folderLabels = folders.associate { it.id to nameWithOrdinal(labels.folder(it.id, it.name)) }
    // Both strings are read here, because the name-error lambdas run outside composition and
    // cannot call stringResource themselves.
    val folderDuplicate = stringResource(Res.string.home_folder_name_duplicate)
    val tagDuplicate = stringResource(Res.string.home_tag_name_duplicate)

    // The list state is shared by the LazyColumn, the drag controller, the auto-scroll and the
    // keep-in-view effect.
    val listState = rememberLazyListState()
    // The controller is remembered against its three inputs, so a running drag keeps its grab
    // offset and last position across recompositions.
    val dragController = remember(vm, listState, dragOverlayState) { FeedListDragController(vm, listState, dragOverlayState) }
    // The controller holds plain lists, not state, so they are refreshed on every composition; its
    // hit tests and drops then use the feeds and folders as currently listed.
    dragController.feeds = feeds
    dragController.folders = folders
    // The list's bounds in its own coordinates (origin at 0, 0), for the auto-scroll to compare
    // the pointer's y against the edges.
    val hostBounds = remember { mutableStateOf(Rect.Zero) }
    // A drag runs exactly while the overlay holds an item.
    val dragging = dragOverlayState.item != null
    // At a density of 2, the 48 dp edge band becomes 96 px and the top speed 1600 px per second.
    val edgeZonePx = with(LocalDensity.current) { AUTO_SCROLL_EDGE_ZONE.toPx() }
    val maxSpeedPx = with(LocalDensity.current) { AUTO_SCROLL_MAX_SPEED_DP_PER_SEC.dp.toPx() }
    // The loop is restarted whenever a drag starts or ends, and receives the current flag along
    // with the pointer y state.
    LaunchedEffect(dragging) {
        feedListAutoScrollLoop(dragging, dragController.pointerY, hostBounds, edgeZonePx, maxSpeedPx, listState, dragController)
    }
    // Keyboard moves through the rows keep the selected row in view.
    val selectedRow = selectedRowState.value
    // Keyed on the selected row and on focus, so it reruns after each selection change and
    // whenever the pane regains focus.
    LaunchedEffect(selectedRow, focused) {
        // An unfocused pane never scrolls, and with no selected row there is nothing to keep in
        // view.
        if (!focused || selectedRow == null) return@LaunchedEffect
        // The row's index depends on collapsed folders and expanded tags, so both are passed; when
        // no index results, nothing is scrolled.
        feedListRowIndex(selectedRow, feeds, folders, tags, collapsedFolderIds, feedTagMapState.value, expandedTagIds)
            ?.let { listState.scrollToIndexIfNeeded(it) }
    }

    // Unread counts of all feeds, keyed by feed id.
    val unreadByFeed = unreadByFeedState.value
    // Sums a group's unread counts, counting a feed missing from the map as 0: feeds counted 3 and
    // 5 plus one missing give 8.
    fun unreadOf(group: List<Feeds>): Long = group.sumOf { unreadByFeed[it.id] ?: 0L }
    // Builds a row's click action. With advance false the advance step is a no-op, which is what
    // the context-menu selection paths pass.
    fun select(filter: ArticleFilter, selection: FeedListRowSelection, advance: Boolean = true): () -> Unit =
        { selectFilterFromRow(vm, onActivated, if (advance) onSelectionAdvance else ({}), filter, selection) }

    // Toolbar, optional search field, the list and the notification row stack vertically; the list
    // takes the height left between them.
    Column(modifier.paneActivation(onActivated)) {
        // The toolbar is told whether the platform has a native app menu.
        FeedListToolbarRow(vm, cloudConnected, onAddFeedClick, hasNativeAppMenu)
        // The search field is shown only when a search-input callback is given.
        onSearchInputChange?.let { SearchField(vm, it, hideOnClear = false) }
        // The reorder drag is disabled while a rename is open, so pressing in the field cannot
        // start a drag.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onGloballyPositioned {
                    // The list's root position lets the controller turn list-local pointer
                    // positions into root positions for the ghost; its width becomes the ghost's
                    // width.
                    dragController.listOrigin = it.positionInRoot()
                    dragController.listSize = it.size
                    // The bounds are kept local (origin 0, 0), matching the list-local pointer y
                    // the controller records.
                    hostBounds.value = Rect(0f, 0f, it.size.width.toFloat(), it.size.height.toFloat())
                }
                .feedListReorderDrag(dragController, enabled = !editing),
        ) {
            // All and Starred share a single list item under a fixed key.
            item(key = "all-starred") {
                // The two rows are stacked in one column inside that shared item.
                Column {
                    // The All row's count is the sum over every feed.
                    SidebarRow(
                        icon = { KeryxIcon(KeryxIcons.storage, contentDescription = null) },
                        label = stringResource(Res.string.home_all_feeds),
                        count = unreadOf(feeds),
                        selected = selectedRow == FeedListRowSelection.All,
                        focused = focused,
                        onClick = select(ArticleFilter.All, FeedListRowSelection.All),
                    )
                    // Starred shows no unread count.
                    SidebarRow(
                        icon = { KeryxIcon(KeryxIcons.star, contentDescription = null) },
                        label = stringResource(Res.string.home_starred),
                        count = null,
                        selected = selectedRow == FeedListRowSelection.Starred,
                        focused = focused,
                        onClick = select(ArticleFilter.Starred, FeedListRowSelection.Starred),
                    )
                }
            }
            // Feeds grouped under their folder; the group with a null folder holds the feeds that
            // belong to none.
            val groups = groupFeedsByFolder(feeds, folders)
            // Each group emits an optional header item followed by its feed rows.
            groups.forEach { (folder, groupFeeds) ->
                val firstFeedId = groupFeeds.firstOrNull()?.id
                // The folderless group gets a header only when folders exist.
                if (folder == null) {
                    // With no folders at all, the folderless feeds are listed directly, with no
                    // header above them.
                    if (folders.isNotEmpty()) {
                        // The header receives the group's first feed and its feed ids, for drawing
                        // the insertion marker.
                        item(key = NO_FOLDER_HEADER_KEY) {
                            // The shared boundary state is passed down so the header can draw the
                            // marker whenever a drag hovers over it.
                            NoFolderHeader(firstFeedId, groupFeeds.mapTo(HashSet()) { it.id }, activeBoundaryState = dragController.activeBoundary)
                        }
                    }
                } else {
                    // The folder's position, used for its neighbours. For folders [A, B, C],
                    // moving A down reorders it before C, giving [B, A, C]; moving B down passes
                    // null, the same append used by a drop at the end of the folders.
                    val folderIndex = folders.indexOf(folder)
                    // The folder header's key is the one the drag controller parses back into a
                    // folder id.
                    item(key = folderRowKey(folder.id)) {
                        // Renaming this folder compares this target with the pane's single inline
                        // edit target.
                        val target = InlineEditTarget.Folder(folder.id)
                        // A rename is committed, then the edit is cleared; the duplicate-name
                        // check excludes this folder's own id.
                        FolderGroupHeader(
                            folder = folder,
                            label = labels.folder(folder.id, folder.name),
                            count = unreadOf(groupFeeds),
                            collapsed = folder.id in collapsedFolderIds,
                            selected = selectedRow == FeedListRowSelection.Folder(folder.id),
                            focused = focused,
                            firstFeedId = firstFeedId,
                            nextFolderId = folders.getOrNull(folderIndex + 1)?.id,
                            feedIdsInFolder = groupFeeds.mapTo(HashSet()) { it.id },
                            activeBoundaryState = dragController.activeBoundary,
                            onToggleCollapse = { vm.toggleFolderExpanded(folder.id) },
                            onClick = select(ArticleFilter.Folder(folder.id), FeedListRowSelection.Folder(folder.id)),
                            onEdit = { inlineEdit.value = target },
                            onDelete = { confirmingDeleteFolder.value = folder },
                            editingName = inlineEdit.value == target,
                            onRenameCommit = { name -> vm.renameFolder(folder.id, name); inlineEdit.value = null },
                            onRenameCancel = ClearInlineEdit(inlineEdit),
                            nameError = { name -> folderDuplicate.takeIf { isDuplicateFolderName(name, folders, folder.id) } },
                            isDragSource = (dragOverlayState.item as? DraggedItem.Folder)?.folderId == folder.id,
                            onMoveUp = folders.getOrNull(folderIndex - 1)?.let { above -> { vm.reorderFolders(folder.id, above.id) } },
                            onMoveDown = folders.getOrNull(folderIndex + 1)?.let { { vm.reorderFolders(folder.id, folders.getOrNull(folderIndex + 2)?.id) } },
                            isBeingDragged = (dragOverlayState.item as? DraggedItem.Folder)?.folderId == folder.id,
                            refreshing = folder.id in refreshingFolderIds,
                            onSelect = select(ArticleFilter.Folder(folder.id), FeedListRowSelection.Folder(folder.id), advance = false),
                        )
                    }
                    // A collapsed folder lists no feed rows; the return skips only to the next
                    // group.
                    if (folder.id in collapsedFolderIds) return@forEach
                }
                // Feed rows are keyed per feed id, as the drag controller reads them. Move up
                // places the feed before the one above it; move down places it before the feed two
                // below, or passes null when it is the group's last. Both keep the feed in its
                // current folder.
                itemsIndexedFeeds(groupFeeds) { index, feed ->
                    FeedRow(
                        feed = feed,
                        count = unreadByFeed[feed.id] ?: 0L,
                        selectionTone = feedListPaneToneFor(selectedRow, filterState.value, FeedListRowSelection.FeedInFolderGroup(feed.id)),
                        focused = focused,
                        indented = folder != null,
                        nextFeedId = groupFeeds.getOrNull(index + 1)?.id,
                        folderId = folder?.id,
                        isFirstInList = folder == null && index == 0,
                        activeBoundaryState = dragController.activeBoundary,
                        onClick = SelectFeedFilterRow(feed, FeedListRowSelection.FeedInFolderGroup(feed.id), vm, onActivated, onSelectionAdvance),
                        onRename = SetInlineEditToFeed(feed, inlineEdit),
                        editingName = inlineEdit.value == InlineEditTarget.Feed(feed.id),
                        onRenameCommit = RenameFeedAction(vm, feed, inlineEdit),
                        onRenameCancel = ClearInlineEdit(inlineEdit),
                        onRefresh = RefreshFeedAction(vm, feed),
                        tags = tags,
                        attachedTagIds = feedTagMapState.value[feed.id].orEmpty(),
                        onToggleFeedTag = SetFeedTagAction(vm, feed),
                        folders = folders,
                        onMoveFeedToFolder = MoveFeedAction(vm, feed),
                        onUnsubscribe = ConfirmUnsubscribeAction(feed, confirmingUnsubscribeFeed),
                        onCopyFeedUrl = CopyFeedUrlAction(copyUrl, feed),
                        onCopySiteUrl = CopySiteUrlAction(feed, copyUrl),
                        onOpenSite = OpenFeedSiteInBrowser(feed),
                        tagLabels = tagLabels,
                        folderLabels = folderLabels,
                        onMoveUp = groupFeeds.getOrNull(index - 1)?.let { above -> { vm.moveFeed(feed.id, folder?.id, above.id) } },
                        onMoveDown = groupFeeds.getOrNull(index + 1)?.let { { vm.moveFeed(feed.id, folder?.id, groupFeeds.getOrNull(index + 2)?.id) } },
                        isBeingDragged = (dragOverlayState.item as? DraggedItem.Feed)?.feedId == feed.id,
                        onCreateNewFolderForFeed = SetCreatingFolderForFeed(feed, creatingFolderForFeedId),
                        onCreateNewTagForFeed = SetCreatingTagForFeed(feed, creatingTagForFeedId),
                        refreshing = feed.id in refreshingFeedIds,
                        fetchProblem = feedProblems[feed.id],
                        onSelect = SelectFeedFilterRow(feed, FeedListRowSelection.FeedInFolderGroup(feed.id), vm, onActivated, {}),
                    )
                }
            }
            // The divider and the Tags header are always listed, even when there are no tags.
            item(key = "tags-divider") { HorizontalDivider(Modifier.padding(vertical = 8.dp)) }
            // The header is indented to line up with the row content.
            item(key = "tags-header") {
                // The header uses the theme's label style and muted colour.
                Text(
                    stringResource(Res.string.home_tags),
                    modifier = Modifier.padding(start = FEED_LIST_ROW_START_PADDING + 8.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Each tag emits its row, then its feeds while it is expanded. Tag feed keys combine
            // tag and feed id, so a feed listed under several tags and in its folder group still
            // gets a distinct key in the LazyColumn.
            tags.forEach { tag ->
                val tagFeeds = feedsForTag(feeds, feedTagMapState.value, tag.id)
                // The tag row is keyed by the tag's id.
                item(key = tagRowKey(tag.id)) {
                    // Renaming this tag compares this target with the pane's single inline edit
                    // target.
                    val target = InlineEditTarget.Tag(tag.id)
                    // Tag rows are never drop targets here, and the duplicate-name check excludes
                    // this tag's own id.
                    TagRow(
                        tag = tag,
                        label = labels.tag(tag.id, tag.name),
                        count = unreadOf(tagFeeds),
                        expanded = tag.id in expandedTagIds,
                        selected = selectedRow == FeedListRowSelection.Tag(tag.id),
                        focused = focused,
                        isDropTarget = false,
                        onToggleExpanded = { vm.toggleTagExpanded(tag.id) },
                        onClick = select(ArticleFilter.Tag(tag.id), FeedListRowSelection.Tag(tag.id)),
                        onEdit = { inlineEdit.value = target },
                        onDelete = { confirmingDeleteTag.value = tag },
                        editingName = inlineEdit.value == target,
                        onRenameCommit = { name -> vm.renameTag(tag.id, name); inlineEdit.value = null },
                        onRenameCancel = ClearInlineEdit(inlineEdit),
                        nameError = { name -> tagDuplicate.takeIf { isDuplicateTagName(name, tags, tag.id) } },
                        onSelectColor = { hex -> vm.setTagColor(tag.id, hex) },
                        onSelect = select(ArticleFilter.Tag(tag.id), FeedListRowSelection.Tag(tag.id), advance = false),
                    )
                }
                // Feeds under a collapsed tag are not listed.
                if (tag.id in expandedTagIds) {
                    // These rows receive the pane's State objects themselves and read their values
                    // inside each item.
                    items(tagFeeds.size, key = { tagFeedRowKey(tag.id, tagFeeds[it].id) }) { index ->
                        FeedListItemContent(
                            items = tagFeeds,
                            index = index,
                            tag = tag,
                            focused = focused,
                            vm = vm,
                            onActivated = onActivated,
                            onSelectionAdvance = onSelectionAdvance,
                            copyUrl = copyUrl,
                            tagLabels = tagLabels,
                            folderLabels = folderLabels,
                            refreshing = tagFeeds[index].id in refreshingFeedIds,
                            fetchProblem = feedProblems[tagFeeds[index].id],
                            unreadByFeedDelegate = unreadByFeedState,
                            selectedRowInstanceDelegate = selectedRowState,
                            filterDelegate = filterState,
                            inlineEditDelegate = inlineEdit,
                            tagsDelegate = tagsState,
                            feedTagMapDelegate = feedTagMapState,
                            foldersDelegate = foldersState,
                            confirmingUnsubscribeFeedDelegate = confirmingUnsubscribeFeed,
                            creatingFolderForFeedIdDelegate = creatingFolderForFeedId,
                            creatingTagForFeedIdDelegate = creatingTagForFeedId,
                        )
                    }
                }
            }
        }
        // The notification row sits below the list, outside its scrolling, and shows the number of
        // notification items.
        NotificationCenterRow(notificationModel, notifications.size)
    }

    // The dialogs are driven by the pane's states, and each change callback writes straight back
    // to them, so closing a dialog clears its state.
    FeedListDialogs(
        vm = vm,
        tags = tags,
        folders = folders,
        labels = labels,
        showAddTag = showAddTag.value,
        onShowAddTagChange = { showAddTag.value = it },
        confirmingDeleteTag = confirmingDeleteTag.value,
        onConfirmingDeleteTagChange = { confirmingDeleteTag.value = it },
        showAddFolder = showAddFolder.value,
        onShowAddFolderChange = { showAddFolder.value = it },
        confirmingDeleteFolder = confirmingDeleteFolder.value,
        onConfirmingDeleteFolderChange = { confirmingDeleteFolder.value = it },
        confirmingUnsubscribeFeed = confirmingUnsubscribeFeed.value,
        onConfirmingUnsubscribeFeedChange = { confirmingUnsubscribeFeed.value = it },
        creatingFolderForFeedId = creatingFolderForFeedId.value,
        onCreatingFolderForFeedIdChange = { creatingFolderForFeedId.value = it },
        creatingTagForFeedId = creatingTagForFeedId.value,
        onCreatingTagForFeedIdChange = { creatingTagForFeedId.value = it },
    )
}

/** The feeds of one folder group, keyed as the drag controller reads them. */
private fun LazyListScope.itemsIndexedFeeds(feeds: List<Feeds>, row: @Composable (Int, Feeds) -> Unit) =
    items(feeds.size, key = { feedRowKey(feeds[it].id) }) { index -> row(index, feeds[index]) }

/** Selects [filter] with [selection] as the highlighted row, from a click on that row. */
internal fun selectFilterFromRow(
    vm: HomeViewModel,
    onActivated: () -> Unit,
    onSelectionAdvance: () -> Unit,
    filter: ArticleFilter,
    selection: FeedListRowSelection,
) {
    // The pane is marked active first, then the view model gets the filter and the highlighted
    // row, and the advance step comes last.
    onActivated()
    vm.selectFilter(filter, selection)
    onSelectionAdvance()
}

/**
 * The tone of the feed row [instance]: primary when it is the selected row, secondary when the
 * same feed is selected through its other row (its folder group, or another tag).
 */
internal fun feedListPaneToneFor(
    selectedRowInstance: FeedListRowSelection?,
    filter: ArticleFilter,
    instance: FeedListRowSelection,
): RowSelectionTone = when {
    // The exact row instance that is selected takes the primary tone.
    selectedRowInstance == instance -> RowSelectionTone.PRIMARY
    // Another instance of the same filter gets the secondary tone, and only while some row is
    // selected. A feed selected in its folder group is primary there and secondary under each tag
    // that lists it.
    selectedRowInstance != null && instance.filter == filter -> RowSelectionTone.SECONDARY
    else -> RowSelectionTone.NONE
}

/** Starts renaming the selected feed, folder or tag in its own row. */
internal fun startInlineRenameForSelection(
    vm: HomeViewModel,
    selectionTarget: State<FeedListSelectionTarget?>,
    selectedRowInstance: State<FeedListRowSelection?>,
    inlineEdit: MutableState<InlineEditTarget?>,
) {
    // Both the selection target and the selected row instance are needed; if either is missing,
    // nothing is renamed.
    val target = selectionTarget.value ?: return
    val row = selectedRowInstance.value ?: return
    // The row instance decides which of the item's rows opens the rename field.
    inlineEdit.value = target.toInlineEditTarget(row)
}

/** Opens the unsubscribe, delete-folder or delete-tag confirmation for the selection. */
internal fun openDeleteDialogForSelection(
    selectionTarget: State<FeedListSelectionTarget?>,
    confirmingUnsubscribeFeed: MutableState<Feeds?>,
    confirmingDeleteFolder: MutableState<Folders?>,
    confirmingDeleteTag: MutableState<Tags?>,
) {
    // Exactly one confirmation state is set, chosen by the kind of item selected.
    when (val target = selectionTarget.value) {
        is FeedListSelectionTarget.Feed -> confirmingUnsubscribeFeed.value = target.feed
        is FeedListSelectionTarget.Folder -> confirmingDeleteFolder.value = target.folder
        is FeedListSelectionTarget.Tag -> confirmingDeleteTag.value = target.tag
        // With no selection, no dialog opens.
        null -> Unit
    }
}

/** The id of the selected feed, or null when the selection is not a feed. */
internal fun selectedFeedId(selectionTarget: State<FeedListSelectionTarget?>): String? =
    (selectionTarget.value as? FeedListSelectionTarget.Feed)?.feed?.id
