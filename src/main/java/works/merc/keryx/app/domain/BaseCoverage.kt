/*
 * Describes which delta files a base incorporates, either by file name in covered with an optional
 * coverage time, or through a per-device sequence vector; dominates decides whether this base
 * supersedes another.
 */
package works.merc.keryx.app.domain

import kotlinx.serialization.Serializable

@Serializable
public data class BaseCoverage(
    val name: String,
    val vector: Map<String, Long>,
    val covered: Map<String, Long?>,
    val createdAt: Long,
) {
    /**
     * Pairs named in covered; a delta with a listed pair but another file name is not
     * vector-covered.
     */
    private val explicitSeqs: Set<Pair<String, Long>> by lazy {
        covered.keys
            .mapNotNull { key -> TransportFileName.parse(key)?.let { it.device to it.number } }
            .toSet()
    }

    val fileName: TransportFileName get() =
        TransportFileName.parse(name) ?: error("Malformed base name")

    // Seven days before the base was created.
    val vectorCutoff: Long get() = createdAt - 604_800_000L

    public fun covers(delta: TransportFileName): Boolean {
        if (delta.kind != TransportFileKind.DELTA) return false
        if (covered.containsKey(delta.fileName)) {
            return true
        }
        // Missing devices count as 0; vector a=5 covers delta a/4 only if it was created at least
        // seven days before the base.
        return delta.number <= (vector[delta.device] ?: 0L) &&
            delta.createdAt <= vectorCutoff &&
            (delta.device to delta.number) !in explicitSeqs
    }

    public fun coveredBefore(
        delta: TransportFileName,
        cutoff: Long,
    ): Boolean {
        if (!covers(delta)) return false
        return (
            if (covered.containsKey(delta.fileName)) {
            // A null coverage time falls back to the base's creation time.
            covered[delta.fileName] ?: createdAt
            } else {
                delta.createdAt
            }
        ) <= cutoff
    }

    public fun coversSeq(
        device: String,
        seq: Long,
    ): Boolean =
        seq <= (vector[device] ?: 0L) || (device to seq) in explicitSeqs

    public fun dominates(other: BaseCoverage): Boolean {
        if (other.name == name) return false
        if (createdAt < other.createdAt) return false
        for ((device, seq) in other.vector) {
            if ((vector[device] ?: 0L) < seq) {
                return false
            }
        }
        val compactedVector = other.covered.keys.mapNotNull { TransportFileName.parse(it) }
        val compactedBySeq = compactedVector.groupBy { it.device to it.number }
        // Files from other sharing a device and sequence must each be listed here by name.
        val compactedDuplicates = compactedBySeq.filterValues { it.size > 1 }.values.flatten().toSet()
        for (compacted in compactedVector) {
            val coveredByThis = if (compacted in compactedDuplicates) {
                covered.containsKey(compacted.fileName)
            } else {
                covers(compacted)
            }
            if (!coveredByThis) {
                return false
            }
        }
        // Reject if this lists a sequence that other covers only by vector.
        for ((device, seq) in explicitSeqs) {
            if (seq <= (other.vector[device] ?: 0L) && (device to seq) !in other.explicitSeqs) {
                return false
            }
        }
        // Neither base is behind here; a larger vector entry, extra listed files, newer creation,
        // then greater name break the tie, e.g. equal bases named b2 and b1 give true for b2.
        if (vector.any { (device, seq) -> seq > (other.vector[device] ?: 0L) }) {
            return true
        }
        val vector = covered.keys.mapNotNull { TransportFileName.parse(it) }
        if (vector.isNotEmpty() && vector.any { !other.covers(it) }) {
            return true
        }
        if (createdAt > other.createdAt) return true
        return name > other.name
    }
}
