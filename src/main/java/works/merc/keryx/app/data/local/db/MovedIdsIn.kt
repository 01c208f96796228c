/*
 * Immutable row pairing an old_id with a new_id, both non-null strings.
 */
package works.merc.keryx.app.data.local.db

data class MovedIdsIn(
    val old_id: String,
    val new_id: String,
)
