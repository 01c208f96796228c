/*
 * Flat list row for one item, where is_read and is_starred are Long, not Boolean.
 */
package works.merc.keryx.app.data.local.db

data class GetListRowsByIds(
    val id: String,
    val feed_id: String,
    val title: String,
    val url: String,
    val published_at: Long?,
    val created_at: Long,
    val is_read: Long,
    val is_starred: Long,
)
