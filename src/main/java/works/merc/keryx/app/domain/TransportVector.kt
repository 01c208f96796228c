/*
 * Merges and advances device-to-sequence maps; both functions leave their inputs unmodified and
 * return new maps.
 */
package works.merc.keryx.app.domain

/**
 * Operations on per-device sequence vectors.
 */
object TransportVector {
    /**
     * Per-device join: each device present in either vector gets the
     * larger of its two sequence numbers.
     */
    fun combine(a: Map<String, Long>, b: Map<String, Long>): Map<String, Long> {
        // A device missing from one side counts as 0, so {x=3} and {x=5, y=2} give {x=5, y=2}.
        val result = (a.keys + b.keys).associateWith { device ->
            maxOf(a[device] ?: 0L, b[device] ?: 0L)
        }
        return result
    }

    /**
     * Advances each device's sequence number over the contiguous run of
     * delta numbers found in [covered]; other file kinds are ignored and
     * a gap stops the advance.
     */
    fun extend(vector: Map<String, Long>, covered: Collection<TransportFileName>): Map<String, Long> {
        val numbers = covered
            .filter { it.kind == TransportFileKind.DELTA }
            .groupBy({ it.device }, { it.number })
            .mapValues { it.value.toSet() }

        val result = vector.toMutableMap()
        numbers.forEach { (device, seen) ->
            var seq = result[device] ?: 0L
            // From vector {d=2} and deltas 3, 4, 6, seq stops at 4; a device that starts at 0 and
            // has no delta 1 gets no entry.
            while (seq + 1 in seen) seq++
            if (seq > 0L) result[device] = seq
        }

        return result
    }
}
