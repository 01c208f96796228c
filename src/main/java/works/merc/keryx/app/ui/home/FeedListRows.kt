/*
 * Renders the rows of the home feed list: a folder header, the "no folder" header and a single
 * feed row. Each row builds one modifier chain that adds a test tag, reorder accessibility
 * actions, click handling, a native context menu, drop insertion markers, the row surface and
 * refresh semantics. Every row reads the shared `activeBoundaryState` while composing and compares
 * it with the boundaries it owns. That decides whether it draws a marker on its top or bottom edge
 * and whether its group is highlighted. `highlightsFeedGroup` decides the highlight for a whole
 * folder group, and a highlighted collapsed folder expands itself after a short hover.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.stringResource

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.domain.FeedFetchProblem
import works.merc.keryx.app.domain.displayTitle
import works.merc.keryx.app.platform.NativeCheckMenuItem
import works.merc.keryx.app.platform.NativeMenuItem
import works.merc.keryx.app.platform.NativeMenuSeparator
import works.merc.keryx.app.platform.NativeMenuShortcut
import works.merc.keryx.app.platform.NativeSubMenu
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.platform.nativeContextMenu
import works.merc.keryx.app.presentation.home.DropBoundary
import works.merc.keryx.app.presentation.home.OrdinalName
import works.merc.keryx.app.presentation.home.canOpenInBrowser
import works.merc.keryx.app.presentation.home.hasUsableUrl
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_assign_tags
import works.merc.keryx.app.resources.home_copy_feed_url
import works.merc.keryx.app.resources.home_copy_site_url
import works.merc.keryx.app.resources.home_delete_folder_menu
import works.merc.keryx.app.resources.home_edit_folder_menu
import works.merc.keryx.app.resources.home_feed_error
import works.merc.keryx.app.resources.home_feed_gone
import works.merc.keryx.app.resources.home_feed_refreshing
import works.merc.keryx.app.resources.home_move_to_folder
import works.merc.keryx.app.resources.home_new_folder
import works.merc.keryx.app.resources.home_new_tag
import works.merc.keryx.app.resources.home_no_folder
import works.merc.keryx.app.resources.home_open_site
import works.merc.keryx.app.resources.home_refresh
import works.merc.keryx.app.resources.home_rename_feed
import works.merc.keryx.app.resources.home_unsubscribe_menu
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons

/**
 * Milliseconds a drag must keep a collapsed folder highlighted before the header calls
 * `onToggleCollapse` to expand it.
 */
private const val FOLDER_AUTO_EXPAND_DELAY_MS = 700L

const val NO_FOLDER_HEADER_TEST_TAG = "no-folder-row"

/**
 * Builds the stable per-row tag that UI tests use to find a feed row; feed id "abc" gives
 * "feed-row-abc". `folderRowTestTag` follows the same pattern with a "folder-row-" prefix.
 */
fun feedRowTestTag(feedId: String): String = "feed-row-$feedId"

fun folderRowTestTag(folderId: String): String = "folder-row-$folderId"

/**
 * Header row for one folder. It is clickable and selectable, can be renamed inline, can be
 * reordered, toggles its collapse state with a chevron, and also acts as a drop target for feeds
 * and folders. Opening its context menu selects it through [onSelect].
 */
@Composable
fun FolderGroupHeader(
    folder: Folders,
    label: OrdinalName,
    count: Long,
    collapsed: Boolean,
    selected: Boolean,
    focused: Boolean,
    firstFeedId: String?,
    nextFolderId: String?,
    feedIdsInFolder: Set<String>,
    precedingFeedZoneBoundary: DropBoundary? = null,
    activeBoundaryState: State<DropBoundary?>,
    onToggleCollapse: () -> Unit,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    editingName: Boolean = false,
    onRenameCommit: (String) -> Unit = {},
    onRenameCancel: () -> Unit = {},
    nameError: (String) -> String? = { null },
    isDragSource: Boolean = false,
    isTouchPrimary: Boolean = isTouchPrimary(),
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    isBeingDragged: Boolean = false,
    refreshing: Boolean = false,
    onSelect: () -> Unit = onClick,
) {
    val refreshingLabel = stringResource(Res.string.home_feed_refreshing)
    val editLabel = stringResource(Res.string.home_edit_folder_menu)
    val deleteLabel = stringResource(Res.string.home_delete_folder_menu)
    // Boundary for a drop that lands just below this header. If the folder has feeds, that means
    // before its first feed: first feed "f1" gives `BeforeFeed("f1")`. An empty folder gives
    // `AppendFeeds(folder.id)` instead.
    val appendBoundary = firstFeedId?.let(DropBoundary::BeforeFeed)
        ?: DropBoundary.AppendFeeds(folder.id)
    // True while the active boundary drops a feed into this folder, either before one of its feeds
    // or appended to it. This one flag drives the background, the outline, the content colour and
    // the auto-expand.
    val highlighted = activeBoundaryState.value.highlightsFeedGroup(folder.id, feedIdsInFolder)
    // The effect is keyed on both values, so it restarts whenever either one changes. If the drag
    // leaves within the delay, the effect is cancelled and nothing toggles. Once the folder
    // expands, `collapsed` turns false and the restarted effect does nothing.
    LaunchedEffect(highlighted, collapsed) {
        if (highlighted && collapsed) {
            delay(FOLDER_AUTO_EXPAND_DELAY_MS)
            onToggleCollapse()
        }
    }
    // The same `moves` list feeds both the accessibility actions and the context-menu entries, so
    // the two always offer the same reorder choices.
    val moves = reorderMoves(isTouchPrimary, onMoveUp, onMoveDown)
    val interactionSource = remember { MutableInteractionSource() }
    // Reading `State.value` during composition subscribes this row, so it recomposes whenever the
    // drag moves to a different boundary.
    val folderBoundary = activeBoundaryState.value
    // The top edge shows either a drop before this folder (a full-width marker) or a boundary
    // passed in by the caller through `precedingFeedZoneBoundary`. The second case draws a marker
    // offset from the start (`stripFromX = true`). If both could match, the folder drop wins
    // because it is checked first.
    val beforeFolderMarker = when {
        folderBoundary == DropBoundary.BeforeFolder(folder.id) ->
            InsertionMarker(stripFromX = false, atTop = true)
        precedingFeedZoneBoundary != null && folderBoundary == precedingFeedZoneBoundary ->
            InsertionMarker(stripFromX = true)
        else -> null
    }
    // The bottom edge shows a drop just below the header, from `appendBoundary`. On the last
    // folder, where `nextFolderId` is null, it also shows `AppendFolders`, because there is no
    // later header to mark that boundary.
    val afterFeedsMarker = when {
        folderBoundary == appendBoundary -> InsertionMarker(stripFromX = true)
        nextFolderId == null && folderBoundary == DropBoundary.AppendFolders -> InsertionMarker(stripFromX = false, atTop = true)
        else -> null
    }
    val rowModifier = Modifier
        .fillMaxWidth()
        .testTag(folderRowTestTag(folder.id))
        .reorderAccessibilityActions(moves)
        .listRowClickable(
            interactionSource = interactionSource,
            selected = selected,
            onClick = onClick,
        )
        .nativeContextMenu(items = {
            buildList {
                // Rename and delete reuse the same shortcuts as the feed row's rename and
                // unsubscribe entries.
                add(NativeMenuItem(editLabel, shortcut = renameNativeShortcut, onClick = onEdit))
                add(NativeMenuItem(deleteLabel, shortcut = deleteNativeShortcut, onClick = onDelete))
                // The separator is added only together with reorder entries, so the menu never
                // ends with a separator when no moves are available.
                if (moves.isNotEmpty()) {
                    add(NativeMenuSeparator)
                    addAll(moves.reorderMenuEntries())
                }
            }
        }, onOpen = {
            if (!selected) onSelect()
        })
        .insertionMarkers(before = beforeFolderMarker, after = afterFeedsMarker)
        .dragSourcePlaceholder(isBeingDragged)
        .listRowSurface(
            background = dropTargetBackground(
                isDropTarget = highlighted,
                selected = selected,
                focused = focused,
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                isDragSource = isDragSource,
            ),
            kind = ListRowKind.NavItem,
            interactionSource = interactionSource,
            outline = listRowOutline(
                kind = ListRowKind.NavItem,
                selected = selected,
                focused = focused,
                dropTargetColor = if (highlighted) MaterialTheme.colorScheme.secondary else null,
            ),
        )
        .heightIn(min = listRowMinHeight(isTouchPrimary))
        .padding(start = FEED_LIST_ROW_START_PADDING, end = 8.dp)
        .semantics(mergeDescendants = false) {
            // `stateDescription` is set only while refreshing. Otherwise it is left unset, so
            // screen readers announce nothing extra.
            if (refreshing) stateDescription = refreshingLabel
        }
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is null when the row is in none of the special states, and the provider below then
        // keeps the inherited content colour. The folder icon falls back to the theme's primary
        // colour instead.
        val contentColor = dropTargetContentColorOrNull(
            isDropTarget = highlighted,
            selected = selected,
            focused = focused,
            onContainerColor = MaterialTheme.colorScheme.onSecondaryContainer,
            isDragSource = isDragSource,
        )
        CompositionLocalProvider(LocalContentColor provides (contentColor ?: LocalContentColor.current)) {
            // The chevron has its own click handler, so expanding or collapsing a folder does not
            // select it.
            ExpandCollapseChevron(expanded = !collapsed, onToggle = onToggleCollapse)
            Spacer(modifier = Modifier.width(CHEVRON_MARKER_GAP))
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RefreshingMarkerSlot(
                    refreshing = refreshing,
                    color = contentColor,
                ) {
                    KeryxIcon(
                        icon = KeryxIcons.folder,
                        contentDescription = null,
                        modifier = Modifier.size(FEED_LIST_MARKER_SLOT),
                        tint = contentColor ?: MaterialTheme.colorScheme.primary,
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // `title` shows the label with its ordinal while `original` passes the stored
                // `folder.name`, so the displayed text and the name handed to the editor can
                // differ.
                EditableRowName(
                    editing = editingName,
                    title = nameWithOrdinal(label),
                    original = folder.name,
                    onCommit = onRenameCommit,
                    onCancel = onRenameCancel,
                    nameError = nameError,
                )
            }
        }
        // No badge is shown when the count is zero or negative.
        if (count > 0) {
            CountBadge(
                count = count,
                selected = selected,
                focused = focused,
                isDropTarget = highlighted,
                isDragSource = isDragSource,
            )
        }
        // A visible drag handle appears only on touch-primary devices.
        if (isTouchPrimary) DragHandle()
    }
}

/**
 * Non-interactive header above feeds that have no folder. It has no click, menu or reorder
 * handling and only reacts to drops.
 */
@Composable
fun NoFolderHeader(
    firstFeedId: String?,
    feedIdsInNoFolder: Set<String>,
    precedingFeedZoneBoundary: DropBoundary? = null,
    activeBoundaryState: State<DropBoundary?>,
) {
    // Same rule as the folder header, but with a null folder: the drop goes before the first
    // unfoldered feed, or is appended with `AppendFeeds(null)` when there are none.
    val appendBoundary = firstFeedId?.let(DropBoundary::BeforeFeed)
        ?: DropBoundary.AppendFeeds(null)
    // Passing null as the folder id matches `AppendFeeds(null)` and any `BeforeFeed` aimed at a
    // feed in `feedIdsInNoFolder`.
    val highlighted = activeBoundaryState.value.highlightsFeedGroup(null, feedIdsInNoFolder)
    val label = stringResource(Res.string.home_no_folder)
    val style = MaterialTheme.typography.labelMedium
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    // When the group is empty, the bottom marker sets `atTop` and the surface gets a guide half of
    // `LIST_ROW_GUIDE_THICKNESS` thick. When `firstFeedId` is "f1", both fall back: `atTop` is
    // false and the guide is 0.dp.
    Text(
        text = label,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(NO_FOLDER_HEADER_TEST_TAG)
            .insertionMarkers(
                before = InsertionMarker(stripFromX = true)
                    .takeIf { precedingFeedZoneBoundary != null && activeBoundaryState.value == precedingFeedZoneBoundary },
                after = InsertionMarker(stripFromX = false, atTop = firstFeedId == null)
                    .takeIf { activeBoundaryState.value == appendBoundary },
            )
            .listRowSurface(
                background = dropTargetBackground(
                    isDropTarget = highlighted,
                    selected = false,
                    focused = false,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                ),
                kind = ListRowKind.NavItem,
                outline = listRowOutline(
                    kind = ListRowKind.NavItem,
                    selected = false,
                    focused = false,
                    dropTargetColor = if (highlighted) MaterialTheme.colorScheme.secondary else null,
                ),
                extraBottomMargin = (LIST_ROW_GUIDE_THICKNESS / 2f).takeIf { firstFeedId == null } ?: 0.dp,
            )
            .padding(start = FEED_LIST_ROW_START_PADDING, top = 4.dp, bottom = 4.dp),
        color = color,
        style = style,
    )
}

/**
 * One feed row. It handles selection, inline rename, a context menu for tags, folders, URLs,
 * reorder and unsubscribe, plus refresh and fetch-problem indicators and its own drop markers.
 * Opening its context menu selects it through [onSelect].
 */
@Composable
fun FeedRow(
    feed: Feeds,
    count: Long,
    selectionTone: RowSelectionTone,
    focused: Boolean,
    indented: Boolean,
    nextFeedId: String?,
    folderId: String?,
    isFirstInList: Boolean = false,
    activeBoundaryState: State<DropBoundary?>,
    onClick: () -> Unit,
    onRename: () -> Unit,
    editingName: Boolean,
    onRenameCommit: (String) -> Unit,
    onRenameCancel: () -> Unit,
    onRefresh: () -> Unit,
    tags: List<Tags>,
    attachedTagIds: Set<String>,
    onToggleFeedTag: (String, Boolean) -> Unit,
    folders: List<Folders>,
    onMoveFeedToFolder: (String?) -> Unit,
    onUnsubscribe: () -> Unit,
    onCopyFeedUrl: () -> Unit,
    onCopySiteUrl: () -> Unit,
    onOpenSite: () -> Unit,
    tagLabels: Map<String, String>,
    folderLabels: Map<String, String>,
    isTouchPrimary: Boolean = isTouchPrimary(),
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
    isBeingDragged: Boolean = false,
    onCreateNewFolderForFeed: () -> Unit = {},
    onCreateNewTagForFeed: () -> Unit = {},
    refreshing: Boolean = false,
    fetchProblem: FeedFetchProblem? = null,
    onSelect: () -> Unit = onClick,
) {
    val refreshLabel = stringResource(Res.string.home_refresh)
    val refreshingLabel = stringResource(Res.string.home_feed_refreshing)
    val assignTagsLabel = stringResource(Res.string.home_assign_tags)
    val renameFeedLabel = stringResource(Res.string.home_rename_feed)
    val moveToFolderLabel = stringResource(Res.string.home_move_to_folder)
    val newFolderLabel = stringResource(Res.string.home_new_folder)
    val newTagLabel = stringResource(Res.string.home_new_tag)
    val noFolderLabel = stringResource(Res.string.home_no_folder)
    val unsubscribeLabel = stringResource(Res.string.home_unsubscribe_menu)
    val copyFeedUrlLabel = stringResource(Res.string.home_copy_feed_url)
    val copySiteUrlLabel = stringResource(Res.string.home_copy_site_url)
    val openSiteLabel = stringResource(Res.string.home_open_site)
    // Only the PRIMARY tone counts as selected for click handling and the count badge. The full
    // `selectionTone` still styles the background and outline.
    val rowIsPrimary = selectionTone == RowSelectionTone.PRIMARY
    // These two checks only enable or disable the "copy site URL" and "open site" menu entries;
    // both entries stay in the menu either way.
    val hasSiteUrl = feed.site_url.hasUsableUrl()
    val canOpenSiteUrl = feed.site_url.canOpenInBrowser()
    // The gap below this row belongs to the next feed: `nextFeedId` "f2" gives `BeforeFeed("f2")`.
    // The last feed in a group uses `AppendFeeds(folderId)`.
    val feedAppendBoundary = nextFeedId?.let(DropBoundary::BeforeFeed)
        ?: DropBoundary.AppendFeeds(folderId)
    val moves = reorderMoves(isTouchPrimary, onMoveUp, onMoveDown)
    val interactionSource = remember { MutableInteractionSource() }
    val feedBoundary = activeBoundaryState.value
    // Because `BeforeFeed("f2")` also matches row f2's own before-marker, one drop gap is drawn on
    // both f1's bottom edge and f2's top edge. `stripFromX` follows `indented`, so markers line up
    // with indented rows.
    val beforeFeedMarker = InsertionMarker(
        stripFromX = indented,
        atTop = isFirstInList,
    ).takeIf { feedBoundary == DropBoundary.BeforeFeed(feed.id) }
    val afterFeedMarker = InsertionMarker(
        stripFromX = indented,
        atTop = nextFeedId == null,
    ).takeIf { feedBoundary == feedAppendBoundary }
    val rowModifier = Modifier
        .fillMaxWidth()
        .testTag(feedRowTestTag(feed.id))
        .reorderAccessibilityActions(moves)
        .listRowClickable(
            interactionSource = interactionSource,
            selected = rowIsPrimary,
            onClick = onClick,
        )
        .nativeContextMenu(items = {
            buildList {
                // Refresh is bound to R with the command and shift modifiers.
                add(
                    NativeMenuItem(
                        refreshLabel,
                        shortcut = NativeMenuShortcut(
                            key = Key.R,
                            command = true,
                            shift = true,
                        ),
                        onClick = onRefresh,
                    ),
                )
                add(
                    NativeSubMenu(
                        label = assignTagsLabel,
                        items = buildList {
                            // Each tag becomes a check item. Clicking it passes the opposite of
                            // the current attachment, so an attached tag is sent as false, meaning
                            // detach. `getValue` throws if `tagLabels` lacks any tag id, so the
                            // caller must supply a label for every entry in `tags`.
                            tags.forEach { tag ->
                                val attached = attachedTagIds.contains(tag.id)
                                add(
                                    NativeCheckMenuItem(
                                        label = tagLabels.getValue(tag.id),
                                        checked = attached,
                                        onClick = { onToggleFeedTag(tag.id, !attachedTagIds.contains(tag.id)) },
                                    ),
                                )
                            }
                            // The "new tag" entry always follows the tag list, so the submenu is
                            // never empty even when `tags` is.
                            add(NativeMenuItem(newTagLabel, onClick = onCreateNewTagForFeed))
                        },
                    ),
                )
                add(
                    NativeSubMenu(
                        label = moveToFolderLabel,
                        items = buildList {
                            // "No folder" comes first, is checked when the feed has no folder, and
                            // moves the feed out of any folder by passing null.
                            add(
                                NativeCheckMenuItem(
                                    noFolderLabel,
                                    checked = feed.folder_id == null,
                                    onClick = { onMoveFeedToFolder(null) },
                                ),
                            )
                            // The entry for the feed's current folder shows as checked.
                            // `folderLabels.getValue` requires a label for every folder id.
                            folders.forEach { folderItem ->
                                add(
                                    NativeCheckMenuItem(
                                        label = folderLabels.getValue(folderItem.id),
                                        checked = feed.folder_id == folderItem.id,
                                        onClick = { onMoveFeedToFolder(folderItem.id) },
                                    ),
                                )
                            }
                            add(NativeMenuItem(newFolderLabel, onClick = onCreateNewFolderForFeed))
                        },
                    ),
                )
                // Reorder entries follow the submenus directly and add nothing when `moves` is
                // empty.
                addAll(moves.reorderMenuEntries())
                add(NativeMenuSeparator)
                add(NativeMenuItem(copyFeedUrlLabel, onClick = onCopyFeedUrl))
                // Copying the feed URL is always enabled. Copying the site URL needs
                // `hasUsableUrl`, and opening the site needs the separate `canOpenInBrowser`
                // check.
                add(NativeMenuItem(copySiteUrlLabel, enabled = hasSiteUrl, onClick = onCopySiteUrl))
                add(
                    NativeMenuItem(
                        openSiteLabel,
                        enabled = canOpenSiteUrl,
                        onClick = onOpenSite,
                    ),
                )
                add(NativeMenuSeparator)
                add(NativeMenuItem(renameFeedLabel, shortcut = renameNativeShortcut, onClick = onRename))
                add(NativeMenuSeparator)
                // Unsubscribe sits last, after its own separator, and shares the delete shortcut
                // with the folder header.
                add(NativeMenuItem(unsubscribeLabel, shortcut = deleteNativeShortcut, onClick = onUnsubscribe))
            }
        }, onOpen = {
            if (!rowIsPrimary) onSelect()
        })
        .insertionMarkers(before = beforeFeedMarker, after = afterFeedMarker)
        .dragSourcePlaceholder(isBeingDragged)
        .listRowSurface(
            background = selectionBackground(selectionTone, focused = focused),
            kind = ListRowKind.NavItem,
            interactionSource = interactionSource,
            outline = listRowOutline(
                kind = ListRowKind.NavItem,
                tone = selectionTone,
                focused = focused,
            ),
        )
        .heightIn(min = listRowMinHeight(isTouchPrimary))
        .padding(
            start = if (indented) feedRowIndent() else FEED_LIST_ROW_START_PADDING,
            top = 4.dp,
            end = 8.dp,
            bottom = 4.dp,
        )
        .semantics(mergeDescendants = false) {
            if (refreshing) stateDescription = refreshingLabel
        }
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is null for an unselected, unfocused row, so both the refresh marker and the name
        // keep the inherited content colour.
        val tint = selectionContentColorOrNull(selectionTone, focused)
        RefreshingMarkerSlot(
            refreshing = refreshing,
            color = tint,
        ) {
            // The avatar is given the display title along with the favicon URL.
            FeedAvatar(
                title = feed.displayTitle(),
                faviconUrl = feed.favicon_url,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The visible title is `displayTitle()`, but editing starts from `custom_title` when one
        // is set and otherwise from the fetched `title`. The fetched title is also passed as
        // supporting text.
        EditableRowName(
            editing = editingName,
            title = feed.displayTitle(),
            original = feed.custom_title ?: feed.title,
            onCommit = onRenameCommit,
            onCancel = onRenameCancel,
            supportingText = feed.title,
            true,
            name = { nameText ->
                CompositionLocalProvider(
                    LocalContentColor provides (tint ?: LocalContentColor.current),
                    content = nameText,
                )
            },
        )
        // The error glyph appears only when there is a fetch problem. A GONE problem gets the
        // tooltip variant.
        if (fetchProblem != null) {
            FeedErrorIndicator(gone = fetchProblem == FeedFetchProblem.GONE)
            Spacer(modifier = Modifier.width(4.dp))
        }
        // As on folder headers, the badge is omitted when the count is zero or negative.
        if (count > 0) {
            CountBadge(
                count = count,
                selected = rowIsPrimary,
                focused = focused,
            )
        }
        if (isTouchPrimary) DragHandle()
    }
}

/**
 * Error glyph shown on a feed row with a fetch problem. When [gone], the glyph
 * also gets a tooltip.
 */
@Composable
private fun FeedErrorIndicator(gone: Boolean) {
    // One lambda builds the glyph for both branches, so the plain and tooltip versions look
    // identical. Only the content description switches between the "gone" and "error" strings.
    val icon: @Composable () -> Unit = {
        KeryxIcon(
            icon = KeryxIcons.errorFilled,
            contentDescription = stringResource(if (gone) Res.string.home_feed_gone else Res.string.home_feed_error),
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }
    // A plain fetch error returns early and shows the glyph alone, with no tooltip.
    if (!gone) {
        icon()
        return
    }
    // The tooltip is placed above the glyph and repeats the "gone" text that the glyph already
    // carries as its content description.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(
            positioning = TooltipAnchorPosition.Above,
        ),
        tooltip = {
            PlainTooltip {
                Text(text = stringResource(Res.string.home_feed_gone))
            }
        },
        state = rememberTooltipState(),
        content = icon,
    )
}

/**
 * Decides whether a drop boundary falls inside one feed group, meaning a folder or the no-folder
 * section. `BeforeFeed("f1")` matches when "f1" is in `feedIds`. `AppendFeeds("x")` matches only
 * folder "x", and `AppendFeeds(null)` matches only the null group. Folder-level boundaries and a
 * null receiver never highlight a feed group.
 */
fun DropBoundary?.highlightsFeedGroup(
    folderId: String?,
    feedIds: Set<String>,
): Boolean = when (this) {
    is DropBoundary.BeforeFeed -> feedId in feedIds
    is DropBoundary.AppendFeeds -> this.folderId == folderId
    is DropBoundary.BeforeFolder -> false
    DropBoundary.AppendFolders -> false
    null -> false
}
