/*
 * Immutable record of one feed; data-class equality compares all sixteen fields.
 */
package works.merc.keryx.app.data.local.db

/**
 * Folder, sort order, custom title and deletion each carry their own nullable timestamp, apart
 * from updated_at.
 */
data class Feeds(
    val id: String,
    val url: String,
    val site_url: String?,
    val title: String,
    val description: String?,
    val favicon_url: String?,
    val custom_title: String?,
    val folder_id: String?,
    val deleted_at: Long?,
    val updated_at: Long,
    val created_at: Long,
    val sort_order: Long,
    val folder_updated_at: Long?,
    val sort_order_updated_at: Long?,
    val custom_title_updated_at: Long?,
    val deleted_updated_at: Long?,
)
