package works.merc.keryx.app.core

/**
 * Описание одной обнаруженной feed-ссылки в HTML-странице.
 *
 *  - [url] — URL feed;
 *  - [title] — заголовок ссылки, если задан;
 *  - [type] — RSS или Atom, если известен.
 */
data class DiscoveredFeedLink(
    val url: String,
    val title: String? = null,
    val type: DiscoveredFeedType? = null,
)
