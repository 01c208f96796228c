/*
 * Builds and parses the string keys that identify feed-list rows, and maps a selection or a
 * pointer position back to a row. Keys are built from ids, not positions, and the two parse
 * functions invert the builders. feedListRowIndex replays the list's render order to find where a
 * selection sits. resolveHitBand and resolveRowHalf then locate the row, and which half of it,
 * under a y offset.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.feedsForTag
import works.merc.keryx.app.presentation.home.groupFeedsByFolder

const val NO_FOLDER_HEADER_KEY = "no-folder-header"

private const val FEED_KEY_PREFIX = "feed-"
private const val FOLDER_KEY_PREFIX = "folder-"
private const val TAG_KEY_PREFIX = "tag-"
/**
 * Joins tag and feed ids, so tagFeedRowKey("7", "3") gives "tag-7/feed-3".
 */
private const val TAG_FEED_INFIX = "/feed-"

/** LazyColumn key 文字列のフォーマット生成（描画順インデックス非依存）。 */
fun feedRowKey(feedId: String): String = "$FEED_KEY_PREFIX$feedId"

fun folderRowKey(folderId: String): String = "$FOLDER_KEY_PREFIX$folderId"

fun tagRowKey(tagId: String): String = "$TAG_KEY_PREFIX$tagId"

fun tagFeedRowKey(tagId: String, feedId: String): String =
    "$TAG_KEY_PREFIX$tagId$TAG_FEED_INFIX$feedId"

/** LazyColumn の `itemKey` → [FeedListRowKey]。 */
fun parseFeedListRowKey(key: Any?): FeedListRowKey {
    val raw = key as? String ?: return FeedListRowKey.Other
    return when {
        raw == NO_FOLDER_HEADER_KEY -> FeedListRowKey.NoFolderHeader
        raw.startsWith(FOLDER_KEY_PREFIX) ->
            FeedListRowKey.Folder(raw.removePrefix(FOLDER_KEY_PREFIX))
        raw.startsWith(FEED_KEY_PREFIX) ->
            FeedListRowKey.Feed(raw.removePrefix(FEED_KEY_PREFIX))
        // Must come before the plain tag case, since every tag-feed key also starts with the tag
        // prefix; "tag-7/feed-3" yields tagId "7" and feedId "3".
        raw.startsWith(TAG_KEY_PREFIX) && raw.contains(TAG_FEED_INFIX) ->
            FeedListRowKey.TagFeed(
                tagId = raw.removePrefix(TAG_KEY_PREFIX).substringBefore(TAG_FEED_INFIX),
                feedId = raw.substringAfter(TAG_FEED_INFIX),
            )
        raw.startsWith(TAG_KEY_PREFIX) -> FeedListRowKey.Tag(raw.removePrefix(TAG_KEY_PREFIX))
        else -> FeedListRowKey.Other
    }
}

/**
 * LazyColumn key → DnD ドラッグ起点のドメイン種別。
 */
fun parseFeedListDragSourceKey(key: Any?): FeedListDragSourceKey? {
    // Non-string keys, the no-folder header and plain tag rows all give null.
    val raw = key as? String ?: return null
    return when {
        raw.startsWith(FOLDER_KEY_PREFIX) ->
            FeedListDragSourceKey.Folder(raw.removePrefix(FOLDER_KEY_PREFIX))
        raw.startsWith(FEED_KEY_PREFIX) ->
            FeedListDragSourceKey.Feed(raw.removePrefix(FEED_KEY_PREFIX))
        // A feed shown under a tag drags as that feed; its tag id is dropped.
        raw.startsWith(TAG_KEY_PREFIX) && raw.contains(TAG_FEED_INFIX) ->
            FeedListDragSourceKey.Feed(raw.substringAfter(TAG_FEED_INFIX))
        else -> null
    }
}

/**
 * [FeedListRowSelection] に対応する描画順インデックスを返す。
 * セクションヘッダ・タグピルもカウントする。
 */
@Suppress("LongParameterList")
fun feedListRowIndex(
    instance: FeedListRowSelection,
    feeds: List<Feeds>,
    folders: List<Folders>,
    tags: List<Tags>,
    collapsedFolderIds: Set<String>,
    feedTagMap: Map<String, Set<String>> = emptyMap(),
    expandedTagIds: Set<String> = emptySet(),
): Int? {
    // These selections return null without scanning the list.
    if (instance is FeedListRowSelection.All || instance is FeedListRowSelection.Starred) return null
    // Counting starts at 1, so index 0 is a row rendered before the folder groups.
    var index = 1
    groupFeedsByFolder(feeds, folders).forEach { (folder, groupFeeds) ->
        if (folder == null) {
            // The header for feeds without a folder takes a row only when some folder exists;
            // these feeds are never collapsed.
            if (folders.isNotEmpty()) index++ // NoFolderHeader
            groupFeeds.forEach { groupFeed ->
                if (
                    instance is FeedListRowSelection.FeedInFolderGroup &&
                    instance.feedId == groupFeed.id
                ) {
                    return index
                }
                index++
            }
        } else {
            // A folder selection resolves to its header row.
            if (instance is FeedListRowSelection.Folder && instance.folderId == folder.id) {
                return index
            }
            index++ // Folder header
            val isCollapsed = collapsedFolderIds.contains(folder.id)
            // Feeds of a collapsed folder take no rows, so selecting one falls through every loop
            // and ends as null.
            if (!isCollapsed) {
                groupFeeds.forEach { groupFeed ->
                    if (
                        instance is FeedListRowSelection.FeedInFolderGroup &&
                        instance.feedId == groupFeed.id
                    ) {
                        return index
                    }
                    index++
                }
            }
        }
    }
    // Two rows separate the folder groups from the tag rows.
    index += 2 // タグ一覧の前の2行
    tags.forEach { tag ->
        if (instance is FeedListRowSelection.Tag && instance.tagId == tag.id) {
            return index
        }
        index++
        if (expandedTagIds.contains(tag.id)) {
            val tagFeeds = feedsForTag(feeds, feedTagMap, tag.id)
            if (
                instance is FeedListRowSelection.FeedInTag &&
                instance.tagId == tag.id
            ) {
                // Feeds of an expanded tag follow its row. If the tag row is at 10, index is now
                // 11, and the second feed returns 11 + 1 = 12.
                tagFeeds.forEachIndexed { fi, f ->
                    if (instance.feedId == f.id) return index + fi
                }
            }
            index += tagFeeds.size
        }
    }
    // Reached when nothing matches, for example an unknown id.
    return null
}

/** [localY] を含む行帯を返す（該当なしは null）。 */
fun resolveHitBand(localY: Float, bands: List<FeedListRowBand>): FeedListRowBand? =
    bands.firstOrNull { band ->
        localY >= band.offsetPx && localY < band.offsetPx + band.sizePx
    }

/** [localY] が行帯の上半分か下半分かを返す。 */
fun resolveRowHalf(localY: Float, band: FeedListRowBand): RowHalf =
    if (localY - band.offsetPx < band.sizePx / 2f) RowHalf.TOP else RowHalf.BOTTOM
