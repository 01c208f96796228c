/*
 * Describes the result of a drop in the feed list as one of three actions, each carrying the ids
 * involved.
 */
package works.merc.keryx.app.presentation.home

internal sealed interface FeedListDropAction {
  data class AttachTag(
    val feedId: String,
    val tagId: String,
  ) : FeedListDropAction

  /**
   * Both folderId and targetFeedId may be null, so a move can name a folder, a target feed, both
   * or neither.
   */
  data class MoveFeed(
    val feedId: String,
    val folderId: String?,
    val targetFeedId: String?,
  ) : FeedListDropAction

  data class ReorderFolder(
    val draggedFolderId: String,
    val targetFolderId: String?,
  ) : FeedListDropAction
}
