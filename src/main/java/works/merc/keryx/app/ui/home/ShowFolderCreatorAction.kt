/*
 * Stores the captured feed's id in creatingFolderForFeedId, replacing any id held there before.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import works.merc.keryx.app.data.local.db.Feeds

private class ShowFolderCreatorAction(
    private val feed: Feeds,
    private val creatingFolderForFeedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        creatingFolderForFeedId.value = feed.id
    }
}
