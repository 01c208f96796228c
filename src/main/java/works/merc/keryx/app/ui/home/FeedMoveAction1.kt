/*
 * A no-argument callback that moves a feed into a folder through the view model, placing it before
 * the feed that the reorder target names.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.ReorderTarget

private class FeedMoveAction1(
  private val vm: HomeViewModel,

  private val feed: Feeds,

  private val folderId: String,

  private val target: ReorderTarget,
) : () -> Unit {
  /**
   * Both feed.id and target.insertBeforeId are read when the action runs, not when it is built.
   */
  override operator fun invoke(): Unit {
                                          vm.moveFeed(
                                            feedId = feed.id,
                                            targetFolderId = folderId,
                                            beforeFeedId = target.insertBeforeId
                                          )
                                        }
}
