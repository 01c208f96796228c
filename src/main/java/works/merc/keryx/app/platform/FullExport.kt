/*
 * Holds an export summary: a nullable high-water sequence and counts keyed by name.
 */
package works.merc.keryx.app.platform

data class FullExport(
    val highWaterSeq: Long?,
    val rowCounts: Map<String, Long>,
)
