package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState

import works.merc.keryx.app.data.local.db.Feeds

/** Start creating a new folder for this feed. */
internal class SetCreatingFolderForFeed(
  private val feed: Feeds,
  private val creatingFolderForFeedIdDelegate: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Overwrites any pending folder creation for another feed, since only one id is held.
    creatingFolderForFeedIdDelegate.value = feed.id
  }

}
