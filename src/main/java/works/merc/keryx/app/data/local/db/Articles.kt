/*
 * Holds one article row as an immutable value, with equality, hashing and copy supplied by the
 * data class.
 */
package works.merc.keryx.app.data.local.db

/**
 * Read and starred flags are stored as Long rather than Boolean, each paired with a nullable
 * timestamp; optional text and times such as summary, deleted_at and body_updated_at are nullable.
 */
data class Articles(
    val id: String,
    val feed_id: String,
    val guid: String,
    val url: String,
    val title: String,
    val summary: String?,
    val content: String?,
    val author: String?,
    val published_at: Long?,
    val thumbnail_url: String?,
    val is_read: Long,
    val read_at: Long?,
    val is_starred: Long,
    val starred_at: Long?,
    val cached_at: Long,
    val search_text: String,
    val updated_at: Long,
    val created_at: Long,
    val deleted_at: Long?,
    val deleted_updated_at: Long?,
    val body_updated_at: Long?
)
