/*
 * Runs one compaction segment against cloud storage. It loads the stored base coverage and checks
 * whether enough listed deltas are left uncovered. If so, it fetches the coverage of unknown
 * listed bases one at a time, keeping files in Downloads, saves coverage pruned to the listed
 * bases, and checks again. If the threshold still holds, it builds a base from the non-dominated
 * coverage, records it in the listing's mutable bases map, and ends with garbage collection.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.platform.FileIO

/**
 * Delta sync against cloud storage. This part holds compaction: fetching the
 * coverage of listed base files, building a base over the non-dominated known
 * coverage once enough deltas are left uncovered, and collecting garbage.
 */
class DeltaSync(
    private val compactionAllowed: suspend () -> Boolean,
)
{
    /** A snapshot listing of delta and base files by name. */
    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: MutableMap<TransportFileName, CloudFileEntry>,
    )
    {
        /**
         * A copy of the delta keys taken at construction; uncovered() filters this set.
         */
        val deltaNames: Set<TransportFileName> = deltas.keys.toMutableSet()
    }

    /** Temp storage for a segment's downloaded files, by file name. */
    private class Downloads(private val tempDir: String)
    {
        private val paths = mutableMapOf<String, String>()
        /**
         * Counter used by newPath, so paths within one Downloads never collide: ks-in-0.db,
         * ks-in-1.db, and so on.
         */
        private var counter = 0

        /**
         * Keyed by the plain file name, so two TransportFileNames with equal fileName share one
         * recorded path.
         */
        fun pathFor(name: TransportFileName): String? = paths[name.fileName]
        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")
        fun record(name: TransportFileName, path: String)
        {
            paths[name.fileName] = path
        }
        fun deleteAll()
        {
            // Deletes every recorded file and empties the map, so pathFor returns null for all
            // names afterwards.
            paths.values.forEach { deleteDb(it) }
            paths.clear()
        }
    }

    // ── coverage bookkeeping ─────────────────────────────────────────────

    private fun listedKnown(listing: Listing, map: Map<String, BaseCoverage>): List<BaseCoverage> =
        listing.bases.keys.mapNotNull { map[it.fileName] }

    /** The known bases that no other known base dominates. */
    private fun nonDominated(known: List<BaseCoverage>): List<BaseCoverage> =
        known.filter { candidate -> known.none { it.dominates(candidate) } }

    /**
     * With an empty known list, every listed delta counts as uncovered.
     */
    private fun uncovered(listing: Listing, known: List<BaseCoverage>): List<TransportFileName> =
        listing.deltaNames.filter { name -> known.none { it.covers(name) } }

    /**
     * The compaction threshold: at least 100 listed deltas are not covered by a
     * known base, or their total size reaches a quarter of the largest listed base
     * file. With no base listed at all, any uncovered delta meets it.
     */
    private fun thresholdMet(listing: Listing, known: List<BaseCoverage>): Boolean
    {
        val uncovered = uncovered(listing, known)
        // No uncovered delta means no compaction, even when no base is listed.
        if (uncovered.isEmpty()) return false
        if (uncovered.size >= 100) return true
        // With no base listed, maxOfOrNull yields null and any uncovered delta meets the
        // threshold. Example: the largest base is 400 bytes, and 30 uncovered deltas total 100
        // bytes, so 100 >= 400 * 0.25 holds.
        val baseBytes = listing.bases.values.maxOfOrNull { it.size } ?: return true
        val deltaBytes = uncovered.sumOf { listing.deltas[it]?.size ?: 0L }
        return deltaBytes >= baseBytes * 0.25
    }

    /**
     * One compaction segment: when the threshold is met, fetch the coverage of
     * every listed base not known yet, then, if the threshold still holds, build a
     * base over the non-dominated known coverage. Storage GC runs over the listed
     * known bases afterwards. When compaction stops being allowed mid-way, the
     * segment ends without GC.
     */
    private suspend fun compactUnchecked(
        cloud: CloudStorage,
        generation: String,
        listing: Listing,
        downloads: Downloads,
    ): Result<Unit>
    {
        val self = deviceId()
        val known = loadBases().toMutableMap()
        if (thresholdMet(listing, listedKnown(listing, known)))
        {
            // Sorted so that bases are fetched in a fixed order.
            val unknown = listing.bases.keys
                .filter { it.fileName !in known }
                .sortedBy { it.fileName }
            for (name in unknown)
            {
                currentCoroutineContext().ensureActive()
                // Ends the segment with Ok, without saving coverage fetched so far and without GC.
                if (!compactionAllowed()) return Result.Ok(Unit)
                // An Ok with a null value leaves the base unknown, and the loop moves on to the
                // next base.
                when (val fetched = fetch(cloud, name, listing, downloads))
                {
                    is Result.Ok -> fetched.value?.let { known[name.fileName] = it }
                    is Result.Err -> return fetched
                }
            }
            // Saves only coverage whose base is still listed, so coverage of bases no longer
            // listed is dropped.
            saveBases(known.values.filter { coverage -> listing.bases.keys.any { it.fileName == coverage.name } })
            // Checked again because newly fetched coverage may now cover the deltas.
            if (thresholdMet(listing, listedKnown(listing, known)))
            {
                val inputs = nonDominated(listedKnown(listing, known))
                when (val built = buildBase(cloud, generation, self, inputs, listing, downloads))
                {
                    is Result.Ok -> built.value?.let { (base, entry) ->
                        known[base.name] = base
                        // Records the new base in the listing so that the save below and the GC
                        // below count it as listed.
                        listing.bases[base.fileName] = entry
                        saveBases(known.values.filter { coverage -> listing.bases.keys.any { it.fileName == coverage.name } })
                    }
                    is Result.Err -> return built
                }
            }
        }
        // Also runs when the threshold was never met.
        collectGarbage(cloud, listing, listedKnown(listing, known))
        return Result.Ok(Unit)
    }

}
