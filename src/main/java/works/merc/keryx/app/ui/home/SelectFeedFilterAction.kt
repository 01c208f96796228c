/*
 * Builds a feed filter from the captured feed's id and passes it, with the view model, the row
 * selection and both callbacks, to selectFilterFromRow.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.HomeViewModel

internal class SelectFeedFilterAction(
    private val feed: Feeds,
    private val selection: FeedListRowSelection.FeedInTag,
    private val vm: HomeViewModel,
    private val onActivated: () -> Unit,
    private val onSelectionAdvance: () -> Unit,
) : () -> Unit {
    /**
     * A new ArticleFilter.Feed is built on every invocation from feed.id.
     */
    override fun invoke() {
        selectFilterFromRow(
            vm,
            onActivated,
            onSelectionAdvance,
            ArticleFilter.Feed(feed.id),
            selection,
        )
    }
}
