/*
 * Asks the view model to refresh the captured feed, passing the whole feed record rather than only
 * its id.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class RefreshFeedAction(
    private val vm: HomeViewModel,
    private val feed: Feeds,
) : () -> Unit {
    override fun invoke() {
        vm.refreshFeed(feed)
    }
}
