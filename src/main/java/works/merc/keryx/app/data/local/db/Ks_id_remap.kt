/*
 * Maps an old id to a new id, both grouped under a kind string.
 */
package works.merc.keryx.app.data.local.db

data class Ks_id_remap(
    val kind: String,
    val old_id: String,
    val new_id: String,
)
