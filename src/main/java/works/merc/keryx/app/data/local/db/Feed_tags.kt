/*
 * Immutable record pairing one feed_id with one tag_id; deleted_at may be null.
 */
package works.merc.keryx.app.data.local.db

data class Feed_tags(
    val feed_id: String,
    val tag_id: String,
    val deleted_at: Long?,
    val updated_at: Long,
)
