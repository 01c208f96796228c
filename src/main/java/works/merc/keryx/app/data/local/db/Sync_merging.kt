/*
 * Single-column row; flag is a nullable Long, so null stays distinct from zero.
 */
package works.merc.keryx.app.data.local.db

data class Sync_merging(
    val flag: Long?,
)
