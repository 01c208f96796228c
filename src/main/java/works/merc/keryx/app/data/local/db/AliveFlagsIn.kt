/*
 * Carries one item's id with its read and starred flags as Long values.
 */
package works.merc.keryx.app.data.local.db

data class AliveFlagsIn(val id: String, val is_read: Long, val is_starred: Long)
