/*
 * Stores the captured feed's id in creatingTagForFeedId, replacing any id already there, so that
 * state names one feed at a time.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import works.merc.keryx.app.data.local.db.Feeds

private class ShowTagCreatorAction(
    private val feed: Feeds,
    private val creatingTagForFeedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        creatingTagForFeedId.value = feed.id
    }
}
