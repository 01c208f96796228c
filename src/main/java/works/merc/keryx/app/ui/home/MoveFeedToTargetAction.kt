/*
 * Moves the captured feed into a fixed folder, asking the view model to place it before the row
 * named by the reorder target's insertBeforeId.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.ReorderTarget

private class MoveFeedToTargetAction(
    private val vm: HomeViewModel,
    private val feed: Feeds,
    private val folderId: String,
    private val target: ReorderTarget,
) : () -> Unit {
    override fun invoke() {
        vm.moveFeed(feed.id, folderId, target.insertBeforeId)
    }
}
