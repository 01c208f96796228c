/*
 * Stores the given feed in shared state as the one awaiting unsubscribe confirmation, replacing
 * any feed stored there earlier.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import works.merc.keryx.app.data.local.db.Feeds

private class ConfirmUnsubscribeItemAction(
    private val feed: Feeds,
    private val confirmingUnsubscribeFeed: MutableState<Feeds?>,
) : () -> Unit {
    override fun invoke() {
        confirmingUnsubscribeFeed.value = feed
    }
}
