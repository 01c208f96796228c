package works.merc.keryx.app.domain

/** An article row with everything the reader renders. */
data class ArticleReaderRow(
    val id: String,
    val feed_id: String,
    val url: String,
    val title: String,
    val author: String?,
    val published_at: Long?,
    val content: String?,
    val summary: String?,
)
