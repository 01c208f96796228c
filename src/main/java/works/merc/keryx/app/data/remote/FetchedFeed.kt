package works.merc.keryx.app.data.remote

/**
 * One fetch of a feed: its channel data, its entries and the validators for the next
 * conditional GET. [notModified] is true for a 304 answer, which carries no entries; [url] is the
 * address the feed was finally read from; [movedTo] is the feed's new address after a permanent
 * redirect.
 */
data class FetchedFeed(
    val url: String,
    val title: String,
    val siteUrl: String?,
    val description: String?,
    val articles: List<FetchedArticle>,
    val etag: String?,
    val lastModified: String?,
    val notModified: Boolean = false,
    val movedTo: String? = null,
)

/** One entry of a fetched feed; [publishedAt] is in epoch milliseconds. */
data class FetchedArticle(
    val guid: String,
    val url: String,
    val title: String,
    val author: String?,
    val publishedAt: Long?,
    val content: String?,
    val summary: String?,
)
