/*
 * Row with an id, a Long sort_order, and Long is_dragged and is_target values.
 */
package works.merc.keryx.app.data.local.db

data class OrderForReorder(
    val id: String,
    val sort_order: Long,
    val is_dragged: Long,
    val is_target: Long,
)
