/*
 * Row whose id, enabled and full_pending values are all held as Long.
 */
package works.merc.keryx.app.data.local.db

data class Sync_capture(
    val id: Long,
    val enabled: Long,
    val full_pending: Long,
)
