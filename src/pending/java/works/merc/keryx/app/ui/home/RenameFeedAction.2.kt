/*
 * Takes the edited name, sends it with the feed id to the view model, then clears the shared
 * inline-edit target.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel

/** Commit the inline rename, then leave edit mode. */
internal class RenameFeedAction(
  private val vm: HomeViewModel,
  private val feed: Feeds,
  private val inlineEditDelegate: MutableState<InlineEditTarget?>,
) : (String) -> Unit {
  override fun invoke(newName: String) {
    vm.renameFeed(feed.id, newName)
    // The holder is cleared only after renameFeed returns. The name goes through as given, with no
    // trimming or empty check here.
    inlineEditDelegate.value = null
  }

}
