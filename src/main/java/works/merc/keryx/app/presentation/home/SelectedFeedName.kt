/*
 * Returns displayTitle() of the feed whose id equals the article's feed_id; null when the article
 * is null or no feed matches.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.domain.displayTitle

internal class SelectedFeedName {
  operator fun invoke(feeds: List<Feeds>, article: Articles?): String? =
    article?.let { current -> feeds.firstOrNull { it.id == current.feed_id } }?.displayTitle()
}
