/*
 * Pairs a device string with a Long seq value in one row.
 */
package works.merc.keryx.app.data.local.db

data class Sync_cursor(
    val device: String,
    val seq: Long,
)
