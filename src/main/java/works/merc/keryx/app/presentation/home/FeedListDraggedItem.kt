/*
 * Names what is being dragged in the feed list: either one feed or one folder, by its id.
 */
package works.merc.keryx.app.presentation.home

internal sealed interface FeedListDraggedItem {
  data class Feed(val feedId: String) : FeedListDraggedItem
  data class Folder(val folderId: String) : FeedListDraggedItem
}
