/*
 * A feed id with a non-null folder id and an optional folder update stamp.
 */
package works.merc.keryx.app.data.local.db

data class Ks_feed_folder_resolved(
    val feed_id: String,
    val folder_id: String,
    val folder_updated_at: Long?,
)
