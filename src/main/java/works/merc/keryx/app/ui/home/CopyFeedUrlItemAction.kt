/*
 * Hands the feed's url to the supplied copy callback on each invocation.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds

private class CopyFeedUrlItemAction(
    private val copyUrl: (String) -> Unit,
    private val feed: Feeds,
) : () -> Unit {
    override fun invoke() = copyUrl(feed.url)
}
