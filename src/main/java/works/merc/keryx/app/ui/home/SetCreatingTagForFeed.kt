package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState

import works.merc.keryx.app.data.local.db.Feeds

/** Start creating a new tag for this feed. */
internal class SetCreatingTagForFeed(
  private val feed: Feeds,
  private val creatingTagForFeedIdDelegate: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Overwrites any pending tag creation for another feed, since only one id is held.
    creatingTagForFeedIdDelegate.value = feed.id
  }

}
