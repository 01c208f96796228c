/*
 * Identifies a draggable row as either a feed or a folder by its id.
 */
package works.merc.keryx.app.ui.home

sealed interface FeedListDragSourceKey {
    data class Feed(
        val feedId: String,
    ) : FeedListDragSourceKey

    data class Folder(
        val folderId: String,
    ) : FeedListDragSourceKey
}
