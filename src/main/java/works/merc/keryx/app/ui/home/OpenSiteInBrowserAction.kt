/*
 * Hands the feed's site URL, which may be null, to openInBrowserIfAllowed.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds

private class OpenSiteInBrowserAction(
    private val feed: Feeds,
) : () -> Unit {
    override fun invoke() = openInBrowserIfAllowed(feed.site_url)
}
