/*
 * Forwards a tag toggle for the captured feed to the view model, passing the tag id and the
 * selected flag through unchanged.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class SetFeedTagAction(
    private val vm: HomeViewModel,
    private val feed: Feeds,
) : (String, Boolean) -> Unit {
    override fun invoke(tagId: String, selected: Boolean) {
        vm.setFeedTag(feed.id, tagId, selected)
    }
}
