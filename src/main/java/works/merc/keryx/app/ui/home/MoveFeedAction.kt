package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

/** Move this feed into the chosen folder, keeping the default position. */
internal class MoveFeedAction(
  private val vm: HomeViewModel,
  private val feed: Feeds,
) : (String?) -> Unit {
  override fun invoke(folderId: String?) {
    // A null folderId is forwarded as is; no position is given, so the default applies.
    vm.moveFeed(feed.id, folderId)
  }

}
