/*
 * A row of a group's id and sort order, with moved and optional target ids.
 */
package works.merc.keryx.app.data.local.db

data class GroupForMove(
    val id: String,
    val sort_order: Long,
    val moved_id: String,
    val target_id: String?,
)
