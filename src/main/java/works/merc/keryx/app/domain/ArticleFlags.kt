package works.merc.keryx.app.domain

/** The stored read and starred flags (0 or 1) of a live article. */
data class ArticleFlags(
    val isRead: Long,
    val isStarred: Long,
)
