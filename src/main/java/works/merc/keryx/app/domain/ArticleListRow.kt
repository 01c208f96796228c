package works.merc.keryx.app.domain

/** One article as the lists show it; the flags are 0 or 1, as stored. */
data class ArticleListRow(
    val id: String,
    val feed_id: String,
    val title: String,
    val url: String,
    val published_at: Long?,
    val created_at: Long,
    val is_read: Long,
    val is_starred: Long,
)
