/*
 * Runs one reorder drag in the feed list at a time. A press is matched to the feed or folder row
 * under it through the list's laid-out rows; while the pointer moves, the drop boundary under it
 * is worked out from the row key and the half of the row it is over; a release moves the feed
 * (into a folder, before a feed) or reorders the folder through the view model.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.domain.displayTitle
import works.merc.keryx.app.presentation.home.DropBoundary
import works.merc.keryx.app.presentation.home.FeedListDropIndex
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.groupFeedsByFolder

/**
 * The feed list's drag controller, fed by [feedListReorderDrag] with positions local to the list.
 * [overlay] carries the dragged item to [FeedDragGhost]; [activeBoundary] tells the rows where to
 * draw the insertion marker.
 */
internal class FeedListDragController(
    private val vm: HomeViewModel,
    private val listState: LazyListState,
    private val overlay: FeedDragOverlayState,
) {
    /** The boundary the item would drop at now; null while no drag runs or over no target. */
    val activeBoundary: MutableState<DropBoundary?> = mutableStateOf(null)

    /** The pointer's y in the list during a drag, for the auto-scroll. */
    val pointerY: MutableState<Float?> = mutableStateOf(null)

    /** The feeds and folders as listed; set on each composition of the list. */
    var feeds: List<Feeds> = emptyList()
    var folders: List<Folders> = emptyList()

    /** The list's position in the root and its size, for the ghost. */
    var listOrigin: Offset = Offset.Zero
    var listSize: IntSize = IntSize.Zero

    private var grabOffset = Offset.Zero
    private var lastPosition = Offset.Zero

    init {
        overlay.onCancel = ::cancel
    }

    /** The draggable row under [y], with the press offset inside it, or null. */
    fun sourceAt(y: Float): FeedListDragGrab? {
        val band = resolveHitBand(y, bands()) ?: return null
        val item = when (val key = parseFeedListDragSourceKey(band.key)) {
            is FeedListDragSourceKey.Feed -> feeds.firstOrNull { it.id == key.feedId }?.let { DraggedItem.Feed(it.id, it.displayTitle()) }
            is FeedListDragSourceKey.Folder -> folders.firstOrNull { it.id == key.folderId }?.let { DraggedItem.Folder(it.id, it.name) }
            null -> null
        } ?: return null
        return FeedListDragGrab(item, y - band.offsetPx, band.sizePx)
    }

    fun start(item: DraggedItem, position: Offset, grabOffset: Offset, rowHeightPx: Int, touch: Boolean) {
        this.grabOffset = Offset(if (touch) grabOffset.x else 0f, grabOffset.y)
        overlay.item = item
        overlay.size = IntSize(listSize.width, rowHeightPx)
        move(position)
    }

    fun move(position: Offset) {
        lastPosition = position
        pointerY.value = position.y
        overlay.positionInRoot = listOrigin + Offset(0f, position.y - grabOffset.y)
        refreshHover()
    }

    /** Works out the boundary under the pointer again, after the list scrolled under it. */
    fun refreshHover() {
        val item = overlay.item ?: return
        activeBoundary.value = boundaryAt(item, lastPosition.y)
        overlay.hasValidTarget = activeBoundary.value != null
    }

    fun end(position: Offset) {
        move(position)
        val item = overlay.item
        val boundary = activeBoundary.value
        clear()
        if (item != null && boundary != null) drop(item, boundary)
    }

    fun cancel() = clear()

    private fun clear() {
        overlay.item = null
        overlay.hasValidTarget = false
        activeBoundary.value = null
        pointerY.value = null
    }

    private fun bands(): List<FeedListRowBand> =
        listState.layoutInfo.visibleItemsInfo.map { FeedListRowBand(it.key, it.offset, it.size) }

    private fun dropIndex(): FeedListDropIndex {
        val groups = groupFeedsByFolder(feeds, folders)
        return FeedListDropIndex(
            folderIdOfFeed = groups.flatMap { (folder, group) -> group.map { it.id to folder?.id } }.toMap(),
            nextFeedInGroup = groups.flatMap { (_, group) -> group.mapIndexed { i, feed -> feed.id to group.getOrNull(i + 1)?.id } }.toMap(),
            firstFeedIdOfGroup = groups.mapNotNull { (folder, group) -> folder?.let { it.id to group.firstOrNull()?.id } }.toMap(),
            nextFolderId = folders.mapIndexed { i, folder -> folder.id to folders.getOrNull(i + 1)?.id }.toMap(),
        )
    }

    private fun boundaryAt(item: DraggedItem, y: Float): DropBoundary? {
        val band = resolveHitBand(y, bands()) ?: return null
        val half = resolveRowHalf(y, band)
        val index = dropIndex()
        val key = parseFeedListRowKey(band.key)
        return when (item) {
            is DraggedItem.Feed -> when (key) {
                is FeedListRowKey.Feed ->
                    if (half == RowHalf.TOP) DropBoundary.BeforeFeed(key.feedId) else index.belowBoundaryForFeed(key.feedId)
                is FeedListRowKey.Folder -> index.feedZoneBoundaryFor(key.folderId)
                FeedListRowKey.NoFolderHeader -> index.feedZoneBoundaryFor(null)
                else -> null
            }
            is DraggedItem.Folder -> when (key) {
                is FeedListRowKey.Folder ->
                    if (half == RowHalf.TOP) DropBoundary.BeforeFolder(key.folderId) else index.belowBoundaryForFolder(key.folderId)
                is FeedListRowKey.Feed -> index.folderIdOfFeed[key.feedId]?.let(index::belowBoundaryForFolder)
                else -> null
            }
        }
    }

    private fun drop(item: DraggedItem, boundary: DropBoundary) {
        when (item) {
            is DraggedItem.Feed -> when (boundary) {
                is DropBoundary.BeforeFeed -> if (boundary.feedId != item.feedId) {
                    vm.moveFeed(item.feedId, dropIndex().folderIdOfFeed[boundary.feedId], boundary.feedId)
                }
                is DropBoundary.AppendFeeds -> vm.moveFeed(item.feedId, boundary.folderId)
                else -> Unit
            }
            is DraggedItem.Folder -> when (boundary) {
                is DropBoundary.BeforeFolder -> vm.reorderFolders(item.folderId, boundary.folderId)
                DropBoundary.AppendFolders -> vm.reorderFolders(item.folderId, null)
                else -> Unit
            }
        }
    }
}
