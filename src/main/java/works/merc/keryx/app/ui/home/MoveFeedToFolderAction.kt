/*
 * Moves the captured feed into whichever folder id it is invoked with, passing a null id through
 * unchanged to the view model.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

private class MoveFeedToFolderAction(
    private val vm: HomeViewModel,
    private val feed: Feeds,
) : (String?) -> Unit {
    override fun invoke(folderId: String?) {
        vm.moveFeed(feed.id, folderId)
    }
}
