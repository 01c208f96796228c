/*
 * Immutable folder record, where v2_id and both per-field timestamps may be null.
 */
package works.merc.keryx.app.data.local.db

data class Folders(
    val id: String,
    val name: String,
    val sort_order: Long,
    val deleted_at: Long?,
    val updated_at: Long,
    val created_at: Long,
    val name_updated_at: Long?,
    val sort_order_updated_at: Long?,
    val v2_id: String?,
)
