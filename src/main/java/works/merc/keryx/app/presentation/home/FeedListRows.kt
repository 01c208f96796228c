/*
 * The feed list's structure as plain functions: feeds grouped by folder, the feeds under a tag,
 * the selectable rows in render order for keyboard navigation, and which collapsed folders hide
 * a refreshing feed.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags

/**
 * Feeds in render groups: first the feeds without a folder (a null folder; present only when
 * some exist), then every folder in order with its feeds. Feeds whose folder is not listed
 * count as folderless.
 */
fun groupFeedsByFolder(feeds: List<Feeds>, folders: List<Folders>): List<Pair<Folders?, List<Feeds>>> {
    val folderIds = folders.mapTo(HashSet()) { it.id }
    val byFolder = feeds.groupBy { feed -> feed.folder_id?.takeIf { it in folderIds } }
    val loose = byFolder[null].orEmpty()
    return listOfNotNull(loose.takeIf { it.isNotEmpty() }?.let { null to it }) +
        folders.map { folder -> folder to byFolder[folder.id].orEmpty() }
}

/** The feeds carrying [tagId], in feed-list order. */
fun feedsForTag(feeds: List<Feeds>, feedTagMap: Map<String, Set<String>>, tagId: String): List<Feeds> =
    feeds.filter { feedTagMap[it.id]?.contains(tagId) == true }

/**
 * The feed list's selectable rows in render order: All, Starred, each folder header with the
 * feeds of an expanded folder (folderless feeds first), then each tag with the feeds of an
 * expanded tag.
 */
@Suppress("LongParameterList")
fun buildOrderedFeedListRows(
    tags: List<Tags>,
    folders: List<Folders>,
    feeds: List<Feeds>,
    collapsedFolderIds: Set<String>,
    expandedTagIds: Set<String>,
    feedTagMap: Map<String, Set<String>>,
): List<FeedListRowSelection> = buildList {
    add(FeedListRowSelection.All)
    add(FeedListRowSelection.Starred)
    for ((folder, groupFeeds) in groupFeedsByFolder(feeds, folders)) {
        if (folder != null) add(FeedListRowSelection.Folder(folder.id))
        if (folder == null || folder.id !in collapsedFolderIds) {
            groupFeeds.forEach { add(FeedListRowSelection.FeedInFolderGroup(it.id)) }
        }
    }
    for (tag in tags) {
        add(FeedListRowSelection.Tag(tag.id))
        if (tag.id in expandedTagIds) {
            feedsForTag(feeds, feedTagMap, tag.id).forEach { add(FeedListRowSelection.FeedInTag(it.id, tag.id)) }
        }
    }
}

/**
 * The row [direction] steps (+1 down, -1 up) from [current] in [rows], or null at either end.
 * Without a current row in [rows], the first row (down) or the last (up).
 */
fun nextFeedListRow(current: FeedListRowSelection?, rows: List<FeedListRowSelection>, direction: Int): FeedListRowSelection? {
    val index = rows.indexOf(current)
    if (index < 0) return if (direction >= 0) rows.firstOrNull() else rows.lastOrNull()
    return rows.getOrNull(index + direction)
}

/** The collapsed folders among [collapsedFolderIds] that hold a feed of [refreshingFeedIds]. */
internal fun collapsedFoldersRefreshing(
    feeds: List<Feeds>,
    refreshingFeedIds: Set<String>,
    collapsedFolderIds: Set<String>,
): Set<String> = feeds.mapNotNullTo(HashSet()) { feed ->
    feed.folder_id?.takeIf { it in collapsedFolderIds && feed.id in refreshingFeedIds }
}

/**
 * Whether two feed lists have the same structure: the same feeds in the same order, with the
 * same folder, title and favicon; fetch bookkeeping may differ.
 */
internal fun feedsStructurallyEqual(old: List<Feeds>, new: List<Feeds>): Boolean =
    old.size == new.size && old.indices.all { i ->
        val a = old[i]
        val b = new[i]
        a.id == b.id && a.folder_id == b.folder_id && a.title == b.title && a.custom_title == b.custom_title &&
            a.favicon_url == b.favicon_url && a.url == b.url && a.site_url == b.site_url && a.sort_order == b.sort_order
    }
