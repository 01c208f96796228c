/*
 * Holds one settings row: a string key, its string value and an updated_at stamp.
 */
package works.merc.keryx.app.data.local.db

data class Global_settings(
    val key: String,
    val value_: String,
    val updated_at: Long,
)
