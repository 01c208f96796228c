/*
 * Scrolls the search list to its first item and clears the pending flag only afterwards, so a
 * cancelled scroll leaves the reset pending.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private suspend fun resetSearchTopPending(searchListState: LazyListState, searchTopResetPending: MutableState<Boolean>) {
    searchListState.scrollToItem(0)
    searchTopResetPending.value = false
}
