/*
 * Pulls delta and base transport files from cloud storage into temp paths, folds them into one
 * local base file, and decides which deltas still need fetching and whether any device's sequence
 * has a gap. Downloads keys each round's temp files by file name, so fetch reuses an earlier copy
 * and mayFetchBase can skip a download. fetchAndFold runs fetch and then foldIn, which creates an
 * empty base before the first fold. Callers share Ref.BooleanRef flags across these calls: one
 * marks the base as created, the other asks for a reset to the listed base when a file is gone.
 */
package works.merc.keryx.app.domain

import kotlin.jvm.internal.Ref
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.TransportFiles

/**
 * clock stamps the empty base that foldIn creates; setPhase gets MERGING before every fold and is
 * also handed to downloadAndValidate.
 */
class DeltaSync(
    private val clock: Clock,
    private val setPhase: (SyncPhase) -> Unit,
) {

    /** A point-in-time view of the cloud listing. */
    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
    ) {

        /** Mutable copy of the names of the listed deltas. */
        val deltaNames: MutableSet<TransportFileName> = deltas.keys.toMutableSet()
    }

    private fun lacks(state: MergedState, coverage: BaseCoverage): Boolean = state.lacks(coverage)

    /**
     * Folds the downloaded [name] into [basePath], first creating an empty base there
     * if [baseReady] is not yet set.
     */
    private fun Downloads.foldIn(
        baseReady: Ref.BooleanRef,
        basePath: String,
        ownDevice: String,
        shard: String,
        name: TransportFileName,
    ) {
        // baseReady is owned by the caller and survives between calls, so only the first fold of a
        // round creates the file and later folds add to it.
        if (!baseReady.element) {
            TransportFiles.createEmpty(
                basePath,
                TransportMeta(ownDevice, TransportFileKind.BASE, shard, 1L, clock.nowMillis()),
            )
            baseReady.element = true
        }
        setPhase(SyncPhase.MERGING)
        // Throws IllegalStateException unless name was recorded in this Downloads first, which
        // fetch does on a valid download.
        TransportFiles.fold(basePath, checkNotNull(pathFor(name)), name, false)
    }

    /**
     * True if [name] was already downloaded this round, otherwise the result of
     * [fetchAndApply].
     */
    private suspend fun mayFetchBase(
        downloads: Downloads,
        name: TransportFileName,
        fetchAndApply: suspend () -> Boolean,
    ): Boolean {
        // A recorded path counts as success without calling fetchAndApply, so nothing is
        // downloaded twice in one round.
        if (downloads.pathFor(name) == null) return fetchAndApply()
        return true
    }

    /**
     * Fetches [name] and folds it into [basePath]. When the file is gone, sets
     * [resetToListedBase] and returns Ok(null).
     */
    private suspend fun fetchAndFold(
        cloud: CloudStorage,
        listing: Listing,
        downloads: Downloads,
        resetToListedBase: Ref.BooleanRef,
        baseReady: Ref.BooleanRef,
        basePath: String,
        ownDevice: String,
        shard: String,
        name: TransportFileName,
    ): Result<BaseCoverage?> {
        // Ok(null) means the file vanished: the reset flag is set and folding is skipped; an Err
        // is returned unchanged.
        val coverage = when (val fetched = fetch(cloud, name, listing, downloads)) {
            is Result.Ok -> fetched.value ?: run {
                resetToListedBase.element = true
                return Result.Ok(null)
            }
            is Result.Err -> return fetched
        }
        // Also reached when fetch only read the coverage of a copy already downloaded, so that
        // copy is folded again.
        downloads.foldIn(baseReady, basePath, ownDevice, shard, name)
        return Result.Ok(coverage)
    }

    /**
     * Deltas to download now: on the cloud but not in [downloadedNames], and not
     * covered by one of [baseCoverages].
     */
    private fun deltasToFetch(
        listing: Listing,
        downloadedNames: Set<String>,
        baseCoverages: List<BaseCoverage>,
    ): List<TransportFileName> = listing.deltas.keys.filter { name ->
        name.fileName !in downloadedNames && baseCoverages.none { it.covers(name) }
    }

    /**
     * Whether a device has a gap: a number above its head in [appliedHeads] and at or
     * below its highest listed delta that is none of:
     *
     * - applied (present in [applied]);
     * - a delta still listed on the cloud;
     * - covered by one of [baseCoverages];
     * - one of [prunes].
     */
    private fun gaps(
        listing: Listing,
        appliedHeads: Map<String, Long>,
        applied: Set<Pair<String, Long>>,
        baseCoverages: List<BaseCoverage>,
        prunes: List<TransportFileName>,
    ): Boolean {
        val known = listing.deltas.keys
            .mapTo(mutableSetOf()) { it.device to it.number }
        // Despite the name, these are the highest listed delta numbers per device, not downloaded
        // ones.
        val downloadedHeads = listing.deltas.keys
            .groupBy { it.device }
            .mapValues { (_, names) -> names.maxOf { it.number } }
        // An empty listing never reports a gap.
        if (downloadedHeads.isEmpty()) return false

        fun accountedFor(device: String, number: Long): Boolean =
            (device to number) in applied ||
                (device to number) in known ||
                baseCoverages.any { it.coversSeq(device, number) } ||
                prunes.any { it.device == device && it.number == number }

        // Device A with applied head 3 and listed head 6 checks 4, 5 and 6; if 5 is not applied,
        // listed, covered or pruned, the result is true. A device missing from appliedHeads is
        // checked from 1, and an applied head at or above the listed head gives an empty range.
        return downloadedHeads.any { (device, head) ->
            ((appliedHeads[device] ?: 0L) + 1..head).any { number ->
                !accountedFor(device, number)
            }
        }
    }

    /**
     * Fetches and validates [name], recording it in [downloads] on success; a copy
     * already downloaded this round only has its coverage read. Returns Ok(null) when
     * the file is gone.
     */
    private suspend fun fetch(
        cloud: CloudStorage,
        name: TransportFileName,
        listing: Listing,
        downloads: Downloads,
    ): Result<BaseCoverage?> {
        val existing = downloads.pathFor(name)
        if (existing != null) {
            // Reads coverage from the earlier copy without contacting the cloud.
            return Result.Ok(TransportFiles.readCoverage(existing, name))
        }
        // Takes a new counter value even if the download then fails, so temp names are never
        // reused.
        val decoded = downloads.newPath()
        return when (val fetched = downloadAndValidate(cloud, name, listing, decoded, setPhase)) {
            is Fetched.Valid -> {
                // Only valid files are recorded, so Gone or Failed leave no entry and a later call
                // downloads again.
                downloads.record(name, fetched.path)
                Result.Ok(fetched.coverage)
            }
            Fetched.Gone -> Result.Ok(null)
            is Fetched.Failed -> fetched.error
        }
    }

    /**
     * Record of the cloud files downloaded to temp paths this round, so each is
     * fetched at most once. [deleteAll] deletes the temp files.
     */
    private class Downloads(private val tempDir: String) {
        /**
         * Increases with each newPath call and is never reset, keeping temp names unique within
         * this instance.
         */
        private var counter = 0
        // File name → temp path of that file downloaded this round.
        private val paths = mutableMapOf<String, String>()

        /** Temp path holding [name] if it was already downloaded this round, else null. */
        fun pathFor(name: TransportFileName): String? = paths[name.fileName]

        /** A fresh temp path for the next download. */
        fun newPath(): String =
            FileIO.join(tempDir, "ks-in-${counter++}.db")

        fun record(name: TransportFileName, path: String) {
            // Keyed by file name, so recording the same name twice keeps only the later path.
            paths[name.fileName] = path
        }

        /** Deletes every temp file downloaded this round. */
        fun deleteAll() {
            paths.values.forEach { deleteDb(it) }
            // After clearing, pathFor returns null for every name, so a later fetch downloads
            // again.
            paths.clear()
        }
    }
}
