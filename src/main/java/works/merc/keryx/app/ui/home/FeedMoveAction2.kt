/*
 * Wraps a view model move as a plain callback: calling it puts the feed into folderId, ahead of
 * the feed that the reorder target points to.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.ReorderTarget

private class FeedMoveAction2(
  private val vm: HomeViewModel,

  private val feed: Feeds,

  private val folderId: String,

  private val target: ReorderTarget,
) : () -> Unit {
  /**
   * The arguments are read from the stored references on each call, so running it twice sends the
   * same move twice.
   */
  override operator fun invoke(): Unit {
                                        vm.moveFeed(
                                          feedId = feed.id,
                                          targetFolderId = folderId,
                                          beforeFeedId = target.insertBeforeId
                                        )
                                      }
}
