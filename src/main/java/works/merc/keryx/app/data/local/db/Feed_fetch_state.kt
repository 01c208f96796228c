/*
 * Pairs a feed_id with nullable etag and last_modified strings, an error count and optional last
 * error text.
 */
package works.merc.keryx.app.data.local.db

data class Feed_fetch_state(
    val feed_id: String,
    val etag: String?,
    val last_modified: String?,
    val error_count: Long,
    val last_error: String?
)
