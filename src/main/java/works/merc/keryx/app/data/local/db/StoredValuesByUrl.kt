/*
 * Row with a required id and title; the other five string columns may be null.
 */
package works.merc.keryx.app.data.local.db

data class StoredValuesByUrl(
    val id: String,
    val site_url: String?,
    val title: String,
    val description: String?,
    val favicon_url: String?,
    val etag: String?,
    val last_modified: String?,
)
