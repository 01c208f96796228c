/*
 * Brings this device's merged data up to date from a remote store of base and delta transport
 * files. receive() works in three passes over a Listing. First it folds the listed bases this
 * device lacks into a working SQLite file in tempDir. Next, if some device's sequence numbers show
 * a gap, it folds the listed bases not yet recorded and recomputes the deltas to fetch. Last, it
 * folds the missing deltas. When anything was folded, each device's sequence number is advanced
 * and the working file is handed to the caller, which must delete it.
 */
package works.merc.keryx.app.domain

import kotlin.jvm.internal.Ref
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.platform.FileIO

class DeltaSync(
    private val clock: Clock,
    /** Where receive() puts its working DB and downloaded files. */
    private val tempDir: String,
) {
    private companion object {
        /** Deletes a SQLite file together with its rollback journal. */
        fun deleteDb(path: String) {
            FileIO.delete(path)
            // Removing the journal too keeps a leftover rollback journal from being applied to a
            // later database created at the same path.
            FileIO.delete("$path-journal")
        }
    }

    /** The downloaded transport files, by the exact name on the remote store, each in its own temp file. */
    private class Downloads(private val tempDir: String) {
        /**
         * Only ever increases, so every newPath() from one Downloads is distinct: ks-in-0.db, then
         * ks-in-1.db, and so on.
         */
        private var counter = 0
        /**
         * Keyed by the remote file name string; a second record() for the same name replaces the
         * earlier path.
         */
        private val paths = LinkedHashMap<String, String>()

        fun pathFor(name: TransportFileName): String? = paths[name.fileName]
        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")
        fun record(name: TransportFileName, path: String) { paths[name.fileName] = path }

        fun deleteAll() {
            paths.values.forEach { deleteDb(it) }
            // Cleared after deleting, so a second call finds nothing to remove.
            paths.clear()
        }
    }

    /** The remote store's delta and base files, by parsed transport name. */
    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
    ) {
        /**
         * A mutable copy of the delta keys, so the set of names can change without touching
         * deltas.
         */
        val deltaNames = deltas.keys.toMutableSet()
    }

    private sealed interface Received {
        /** A base fetch was not allowed now; nothing was recorded. */
        data object Deferred : Received

        /** [path] is the working DB when anything was folded, else null. */
        class Done(val path: String?) : Received
    }

    /** Whether a listed base covers sequence numbers of this device id beyond the last one it wrote. */
    private fun cloneDetectedInBases(listing: Listing): Boolean {
        // Without a device id there are no own sequence numbers to compare, so no clone is
        // reported.
        val own = state("ks_device_id") ?: return false
        val applied = lastSeq()
        // Only recorded coverages whose name matches a currently listed base are checked; if none
        // match, the answer is false.
        val coverages = loadBases().values.filter { cov -> listing.bases.keys.any { it.fileName == cov.name } }
        if (coverages.isEmpty()) return false
        // Example: with lastSeq() at 7, a base whose vector maps this id to 9, or one that covers
        // this device's delta numbered 8, makes this true.
        return coverages.any { coverage ->
            (coverage.vector[own] ?: 0L) > applied ||
                coverage.covered.keys.mapNotNull(TransportFileName::parse).any { it.device == own && it.number > applied }
        }
    }

    /**
     * Fold in the remote bases and deltas this device hasn't applied. Returns
     * [Received.Deferred] when a base fetch is not allowed now; otherwise
     * [Received.Done] with the path of the working DB when anything was folded
     * (the caller deletes it), or null when nothing was.
     */
    private suspend fun receive(
        cloud: CloudStorage,
        listing: Listing,
        joining: Boolean,
        downloads: Downloads,
        bulkTransferAllowed: suspend () -> Boolean,
    ): Result<Received> {
        // Both the identity and the generation must exist; error() throws here rather than
        // returning a Result.Err.
        val own = state("ks_device_id") ?: error("No sync identity")
        val ownGen = ownGeneration() ?: error("No generation")

        // Keeps only the recorded coverages of bases that are still listed; the map grows as bases
        // are folded and is saved near the end.
        val coverages = loadBases().filterKeys { key -> listing.bases.keys.any { it.fileName == key } }.toMutableMap()
        // Which transport files are already folded and each device's applied seqs
        // -- read once, not per-file queries.
        val mergedState = readMergedState()
        val applied = mergedState.applied
        val appliedSeqs = mergedState.appliedSeqs
        val cursor = mergedState.cursor
        // A receive recorded within the last six days lets unrecorded bases be
        // skipped; a joining device reads them all.
        val receivedAt = state("ks_received_at")?.toLongOrNull()
        val age = receivedAt?.let { clock.nowMillis() - it }
        // A negative age, from a stored time later than now, counts as not recent. Example: five
        // days gives 432,000,000 ms, which is in range, so unrecorded bases are skipped; at seven
        // days they are read.
        val recentlyClean = !joining && age != null && age in 0L..518_400_000L
        val newBases = mutableListOf<BaseCoverage>()

        // The name is fixed, so every receive using this tempDir works in the same file.
        val work = FileIO.join(tempDir, "ks-receive.db")
        // Set once something was folded into `work`.
        val folded = Ref.BooleanRef()
        // Set when a listed delta could not be fetched this round.
        val skipped = Ref.BooleanRef()
        // Once `work` is returned to the caller it is no longer deleted here.
        var handedOff = false

        try {
            // 1. Fetch and fold the listed bases this device still lacks.
            val firstBases = listing.bases.keys.filter { base ->
                val recorded = coverages[base.fileName]
                // A recorded base is fetched again only when lacks() says so; an unrecorded base
                // is fetched unless the last receive was recent.
                if (recorded != null) lacks(mergedState, recorded) else !recentlyClean
            }
            // Bases are fetched in ascending number order. The first fetch that is not allowed
            // ends the round as Deferred, and the finally block deletes work if anything was
            // already folded.
            for (base in firstBases.sortedBy { it.number }) {
                if (!mayFetchBase(downloads, bulkTransferAllowed, base)) return Result.Ok(Received.Deferred)
                // A null Ok value records no coverage; an Err ends receive with that error.
                when (val fetched = fetchAndFold(cloud, listing, downloads, skipped, folded, work, ownGen, own, base)) {
                    is Result.Ok -> fetched.value?.let { newBases.add(it); coverages[it.name] = it }
                    is Result.Err -> return fetched
                }
            }

            var toFetch = deltasToFetch(listing, applied, newBases)

            // 2. A gap in some device's seq sequence means a delta may only be in a
            //    base: fold the listed bases not known yet, then recompute the deltas.
            if (gaps(listing, cursor, appliedSeqs, newBases, toFetch)) {
                val extra =
                    listing.bases.keys.filter { base ->
                        base.fileName !in coverages && newBases.none { it.name == base.fileName }
                    }
                for (base in extra.sortedBy { it.number }) {
                    if (!mayFetchBase(downloads, bulkTransferAllowed, base)) return Result.Ok(Received.Deferred)
                    when (val fetched = fetchAndFold(cloud, listing, downloads, skipped, folded, work, ownGen, own, base)) {
                        is Result.Ok -> fetched.value?.let { newBases.add(it); coverages[it.name] = it }
                        is Result.Err -> return fetched
                    }
                }
                // Recomputed because the bases folded in this pass can change which deltas are
                // still needed.
                toFetch = deltasToFetch(listing, applied, newBases)
            }

            // Checked after the extra bases are folded; a gap that remains blocks the received-at
            // stamp below.
            val stillGapped = gaps(listing, cursor, appliedSeqs, newBases, toFetch)

            // 3. Fold the missing deltas; one that could not be fetched marks the round short.
            val merged = mutableListOf<TransportFileName>()
            // A null coverage means the delta was not fetched: it is not folded and the round is
            // marked skipped.
            when (val fetched = fetchDeltas(cloud, toFetch, listing, downloads)) {
                is Result.Ok -> for ((name, coverage) in fetched.value) {
                    if (coverage != null) {
                        foldIn(folded, work, ownGen, own, downloads, name)
                        merged.add(name)
                    } else {
                        skipped.element = true
                    }
                }
                is Result.Err -> return fetched
            }

            if (folded.element) {
                // Every file name now folded: the new bases, the merged deltas, the
                // listed deltas a new base covers, and whatever the new bases cover.
                val names = newBases.map { it.name } +
                    merged.map { it.fileName } +
                    listing.deltas.keys.filter { delta -> newBases.any { it.covers(delta) } }.map { it.fileName } +
                    newBases.flatMap { it.covered.keys }.filter { TransportFileName.parse(it) != null }
                // Only delta names become (device, seq) pairs; base names and covered names that
                // fail to parse are dropped.
                val foldedSeqs = names.mapNotNull(TransportFileName::parse)
                    .filter { it.kind == TransportFileKind.DELTA }
                    .mapTo(LinkedHashSet()) { it.device to it.number }
                val devices = cursor.keys + newBases.flatMap { it.vector.keys } + foldedSeqs.map { it.first }
                // Each device's seq advanced over the unbroken run of applied, folded or covered seqs.
                val reached = devices.associateWith { device ->
                    var seq = maxOf(cursor[device] ?: 0L, newBases.maxOfOrNull { it.vector[device] ?: 0L } ?: 0L)
                    while ((device to (seq + 1)) in appliedSeqs ||
                        (device to (seq + 1)) in foldedSeqs ||
                        newBases.any { it.coversSeq(device, seq + 1) }
                    ) {
                        seq += 1
                    }
                    seq
                }
                // Only devices that moved past their cursor are passed to mergeFolded.
                val advanced = reached.filter { (device, seq) -> seq > (cursor[device] ?: 0L) }
                when (val result = mergeFolded(work, names, advanced)) {
                    is Result.Ok -> Unit
                    is Result.Err -> return result
                }
            } else if (state("sync_index_pending") != null) {
                // Nothing new to fold, but an earlier round left indexing unfinished.
                when (val result = finishIndexing()) {
                    is Result.Ok -> Unit
                    is Result.Err -> return result
                }
            }

            // Runs on every Done path, whether or not anything was folded.
            dropUnlisted(listing, own, coverages.values)
            saveBases(coverages.values)
            val anyListedKnown = listing.bases.keys.any { it.fileName in coverages }
            // Only a complete round stamps the time that lets later rounds skip unrecorded bases.
            // That means no gap is left, no delta was missed and at least one listed base is
            // known.
            if (!stillGapped && !skipped.element && anyListedKnown) {
                setState("ks_received_at", clock.nowMillis().toString())
            }
            // Set just before returning, so the finally block leaves work on disk for the caller.
            handedOff = true
            return Result.Ok(Received.Done(if (folded.element) work else null))
        } finally {
            // Every early return or exception after something was folded deletes work here. If
            // nothing was folded, it is left alone.
            if (!handedOff && folded.element) deleteDb(work)
        }
    }
}
