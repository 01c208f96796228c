/*
 * Sends the new name for the captured feed to the view model, then clears the shared inline edit
 * target so the edit ends once the rename is requested.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class RenameFeedAction(
    private val vm: HomeViewModel,
    private val feed: Feeds,
    private val inlineEdit: MutableState<InlineEditTarget?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        vm.renameFeed(feed.id, it)
        inlineEdit.value = null
    }
}
