/*
 * Puts the shared inline-edit holder into rename mode for this feed's id, replacing any edit
 * target that was set before.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState

import works.merc.keryx.app.data.local.db.Feeds

/** Start renaming this feed inline. */
internal class SetInlineEditToFeed(
  private val feed: Feeds,
  private val inlineEditDelegate: MutableState<InlineEditTarget?>,
) : () -> Unit {
  override fun invoke() {
    inlineEditDelegate.value = InlineEditTarget.Feed(feed.id)
  }

}
