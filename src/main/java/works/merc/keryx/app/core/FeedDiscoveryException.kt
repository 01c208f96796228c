package works.merc.keryx.app.core

/**
 * URL указывает на HTML-страницу с найденными feed-ссылками ([candidates]).
 */
class FeedDiscoveryException(
    val candidates: List<DiscoveredFeedLink>,
) : KeryxException("Feed links found on page")
