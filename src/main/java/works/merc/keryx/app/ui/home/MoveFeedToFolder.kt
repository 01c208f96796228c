/*
 * Moves the captured feed into the captured folder when invoked. It passes the reorder target's
 * insertBeforeId so the view model can place the feed among that folder's items.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.ReorderTarget

internal class MoveFeedToFolder(
  private val vm: HomeViewModel,
  private val feed: Feeds,
  private val folderId: String,
  private val target: ReorderTarget,
) : () -> Unit {
  override fun invoke() {
    vm.moveFeed(feed.id, folderId, target.insertBeforeId)
  }

}
