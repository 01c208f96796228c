package works.merc.keryx.app.ui.home

import works.merc.keryx.app.data.local.db.Feeds

/** Open the feed's site URL in the browser, if that is allowed. */
internal class OpenFeedSiteInBrowser(
  private val feed: Feeds,
) : () -> Unit {
  /**
   * The allow check belongs to openInBrowserIfAllowed; site_url is passed exactly as stored.
   */
  override fun invoke() {
    openInBrowserIfAllowed(feed.site_url)
  }

}
