/*
 * Key-value row of two non-null strings; the value field is named value_.
 */
package works.merc.keryx.app.data.local.db

data class Sync_state(
    val key: String,
    val value_: String,
)
