/*
 * Hands the feed's own url to the supplied copy callback each time it is invoked.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds

internal class CopyFeedUrlAction(
    private val copyUrl: (String) -> Unit,
    private val feed: Feeds,
) : () -> Unit {
    override fun invoke() = copyUrl(feed.url)
}
