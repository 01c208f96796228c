/*
 * When invoked with no arguments, hands the captured feed object to the view model's refreshFeed.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

/** Refresh this feed only. */
internal class RefreshFeedAction(
  private val vm: HomeViewModel,
  private val feed: Feeds,
) : () -> Unit {
  override fun invoke() {
    vm.refreshFeed(feed)
  }

}
