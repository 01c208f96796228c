/*
 * Passes the feed's site URL to the copy callback, and does nothing when that URL is null.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds

internal class CopySiteUrlAction(
    private val feed: Feeds,
    private val copyUrl: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        feed.site_url?.let(copyUrl)
    }
}
