/*
 * Kinds of feed-list row a drop can land on, each carrying the feed, folder or tag id it refers
 * to.
 */
package works.merc.keryx.app.presentation.home

internal sealed interface FeedListDropTarget {
    data class FeedRow(val feedId: String) : FeedListDropTarget

    data class FolderHeader(val folderId: String) : FeedListDropTarget

    data object NoFolderHeader : FeedListDropTarget

    data class TagHeader(val tagId: String) : FeedListDropTarget

    /**
     * Any row matching none of the cases above.
     */
    data object Other : FeedListDropTarget
}
