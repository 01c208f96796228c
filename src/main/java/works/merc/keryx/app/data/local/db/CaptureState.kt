/*
 * Holds two Long flags, enabled and full_pending, as one immutable value.
 */
package works.merc.keryx.app.data.local.db

data class CaptureState(
    val enabled: Long,
    val full_pending: Long
)
