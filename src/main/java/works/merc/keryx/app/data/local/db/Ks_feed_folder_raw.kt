/*
 * A feed id with an optional folder id and folder update stamp.
 */
package works.merc.keryx.app.data.local.db

data class Ks_feed_folder_raw(
    val feed_id: String,
    val folder_updated_at: Long?,
    val folder_id: String?,
)
