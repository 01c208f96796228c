/*
 * Returns the favicon_url of the feed matching the article's feed_id, or null when the article or
 * the feed is missing.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.data.local.db.Feeds

internal class SelectedFeedFaviconUrl {
  operator fun invoke(feeds: List<Feeds>, article: Articles?): String? =
    article?.let { current -> feeds.firstOrNull { it.id == current.feed_id } }?.favicon_url
}
