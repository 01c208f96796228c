/*
 * Holds one row pairing a kind string with v2_id and id strings.
 */
package works.merc.keryx.app.data.local.db

data class Ks_v2_edge(
    val kind: String,
    val v2_id: String,
    val id: String,
)
