/*
 * Forwards a tag toggle for the captured feed, meaning the tag id and checked flag, to the view
 * model's setFeedTag.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class SetFeedTagAction(
  private val vm: HomeViewModel,
  private val feed: Feeds,
) : (String, Boolean) -> Unit {
  override fun invoke(tagId: String, checked: Boolean) {
    vm.setFeedTag(feed.id, tagId, checked)
  }

}
