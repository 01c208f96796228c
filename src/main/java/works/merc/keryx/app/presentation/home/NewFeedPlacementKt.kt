/*
 * Works out where a new feed should go from the active article filter and the feed-list selection,
 * choosing each part on its own. The folder comes from the filter, the feed to follow comes only
 * from a feed filter, the feed to precede is looked up in feeds, and the tag comes only from the
 * selection. Nothing in feeds is changed.
 */
@file:JvmName("NewFeedPlacementKt")

package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds

/**
 * Derives where a feed added while [filter] and [selection] are active should go: into the folder of
 * the filtered folder or feed, after the filtered feed, before the lowest-sorted feed of that folder,
 * and into the selected tag, if any.
 */
internal fun newFeedPlacement(
    filter: ArticleFilter,
    selection: FeedListRowSelection,
    feeds: List<Feeds>,
): NewFeedPlacement {
    // A feed filter whose id is not found in feeds yields no folder.
    val folderId: String? =
        when (filter) {
            is ArticleFilter.Folder -> filter.folderId
            is ArticleFilter.Feed -> feeds.firstOrNull { it.id == filter.feedId }?.folder_id
            ArticleFilter.All, ArticleFilter.Starred, is ArticleFilter.Tag -> null
        }
    val afterFeedId: String? =
        when (filter) {
            is ArticleFilter.Feed -> filter.feedId
            ArticleFilter.All,
            ArticleFilter.Starred,
            is ArticleFilter.Folder,
            is ArticleFilter.Tag,
            -> null
        }
    // A null folderId matches feeds with no folder, so other filters still pick the lowest
    // top-level feed. For example, sort orders 5 and 2 pick the one at 2, and no match gives null.
    val firstRowId: String? = feeds.filter { it.folder_id == folderId }.minByOrNull { it.sort_order }?.id
    // The tag follows the selection alone, so a Tag filter with a non-tag selection yields no
    // tagId.
    val tagId: String? =
        when (selection) {
            is FeedListRowSelection.Tag -> selection.tagId
            is FeedListRowSelection.FeedInTag -> selection.tagId
            is FeedListRowSelection.FeedInFolderGroup,
            is FeedListRowSelection.Folder,
            FeedListRowSelection.All,
            FeedListRowSelection.Starred,
            -> null
        }
    return NewFeedPlacement(folderId = folderId, afterFeedId = afterFeedId, beforeFeedId = firstRowId, tagId = tagId)
}
