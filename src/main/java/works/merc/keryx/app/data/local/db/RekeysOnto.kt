/*
 * Holds one non-null old_id and new_id string pair per row.
 */
package works.merc.keryx.app.data.local.db

data class RekeysOnto(
    val old_id: String,
    val new_id: String,
)
