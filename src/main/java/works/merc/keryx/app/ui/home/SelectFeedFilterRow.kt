/*
 * Handles activation of a feed row inside a folder group. It builds a Feed filter from the feed's
 * id and hands it to selectFilterFromRow, together with the row selection and both callbacks.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.HomeViewModel

/** Select this feed's filter from its row. */
internal class SelectFeedFilterRow(
  private val feed: Feeds,
  private val rowSelection: FeedListRowSelection.FeedInFolderGroup,
  private val vm: HomeViewModel,
  private val onActivated: () -> Unit,
  private val onSelectionAdvance: () -> Unit,
) : () -> Unit {
  override fun invoke() {
    // A new filter is built on each invocation, always from the id of the feed captured at
    // construction.
    selectFilterFromRow(vm, onActivated, onSelectionAdvance, ArticleFilter.Feed(feed.id), rowSelection)
  }

}
