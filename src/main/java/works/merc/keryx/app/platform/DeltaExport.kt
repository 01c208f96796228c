/*
 * Holds a delta export summary: the outbox high-water sequence it covers and counts keyed by table.
 */
package works.merc.keryx.app.platform

data class DeltaExport(
    val highWaterSeq: Long?,
    val rowCounts: Map<String, Long>,
)
