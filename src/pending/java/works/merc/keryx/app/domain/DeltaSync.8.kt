/*
 * Fetches delta transport files from cloud storage into a temp directory and returns each file's
 * coverage. A local cached copy is reused when it unpacks and validates. fetchDeltas sorts the
 * names and skips any that Downloads already holds. It runs downloadAndValidate for the rest under
 * a four-permit semaphore and records only valid results in Downloads, so a retry can reuse them.
 * downloadAndValidate tries validCached first, which runs unpackAndCheck and then
 * TransportFiles.validate, and only then falls back to downloadAndValidateUnchecked. The temp .gz
 * is always deleted, and a plain .db file survives only when its outcome is valid.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.looksLikeSqliteFile
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.platform.ContentDigest
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.Gzip
import works.merc.keryx.app.platform.TransportFiles
import works.merc.keryx.app.platform.TransportValidation
import works.merc.keryx.app.platform.ValidationTarget

/**
 * setPhase receives DOWNLOADING when fresh fetches begin and MERGING when a cached copy is being
 * checked.
 */
class DeltaSync(
    private val setPhase: (SyncPhase) -> Unit,
) {

    private companion object {
        /** Removes a SQLite database file and its journal. */
        fun deleteDb(path: String) { FileIO.delete(path); FileIO.delete("$path-journal") }
    }

    /**
     * Tracks the downloaded and gunzipped files of a sync, so a file already fetched is not fetched
     * again ([pathFor] returns null for the files that never were). [deleteAll] removes every file.
     */
    class Downloads(private val tempDir: String) {
        /**
         * Gives each newPath a distinct file name: the first call yields ks-in-0.db, the next
         * ks-in-1.db.
         */
        private var counter = 0
        private val paths = mutableMapOf<String, String>()  // fileName -> plain .db path on disk

        /**
         * The lookup uses the fileName string, so two TransportFileName values with equal fileName
         * share one entry.
         */
        fun pathFor(name: TransportFileName): String? = paths[name.fileName]

        /** A fresh path in [tempDir]; [record] it only once its file is valid. */
        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")

        /**
         * A later record under the same fileName replaces the stored path without deleting the
         * earlier file.
         */
        fun record(name: TransportFileName, path: String) {
            paths[name.fileName] = path
        }

        fun deleteAll() {
            // deleteDb removes each file's journal as well.
            for (p in paths.values) deleteDb(p)
            // Clearing the map keeps a second deleteAll from deleting the same paths again.
            paths.clear()
        }
    }

    /** A cloud listing of delta and base files, keyed by their parsed names. */
    class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
    ) {
        // A mutable copy of the listed delta names.
        val deltaNames: MutableSet<TransportFileName> = deltas.keys.toMutableSet()
    }

    /**
     * Downloads and gunzips the needed delta files into [downloads], at most four at a time, and
     * returns each file's coverage in sorted order. Once [mayStart] declines a start, the remaining
     * files are not fetched and get no coverage.
     */
    private suspend fun fetchDeltas(
        cloud: CloudStorage, names: Collection<TransportFileName>, listing: Listing, downloads: DeltaSync.Downloads,
        mayStart: suspend () -> Boolean = { true },
    ): Result<List<Pair<TransportFileName, BaseCoverage?>>> {
        // Sorting by fileName fixes both the launch order of the fetches and the order of the
        // returned list.
        val sorted = names.sortedBy { it.fileName }
        // Skip names already fetched this sync (a retry reuses them).
        val toFetch = sorted.filter { downloads.pathFor(it) == null }
        // LinkedHashMap keeps the sorted order, and paths are allocated before any coroutine
        // starts.
        val paths = LinkedHashMap<TransportFileName, String>()
        for (name in toFetch) paths[name] = downloads.newPath()
        // Only set when at least one file must be fetched; if every name is already on disk, the
        // phase is left unchanged.
        if (paths.isNotEmpty()) setPhase(SyncPhase.DOWNLOADING)
        val budgetSpent = MutableStateFlow(false)  // set once a start is declined; the queued fetches then skip
        // At most four downloadAndValidate calls run at once; the rest wait in withPermit.
        val gate = Semaphore(4)
        // Anything thrown out of the scope, cancellation included, deletes every planned target,
        // even ones that validated, and then rethrows.
        val fetched: Map<TransportFileName, kotlin.Result<Fetched>> = try {
            coroutineScope {
                paths.map { (name, target) ->
                    async {
                        gate.withPermit {
                            // Once any start has been declined, later permits return null without
                            // calling mayStart again; fetches already running still finish.
                            if (budgetSpent.value || !mayStart()) {
                                budgetSpent.value = true
                                null
                            } else {
                                // runCatching holds one file's exception in its result so that
                                // sibling fetches keep running.
                                name to runCatching { downloadAndValidate(cloud, name, listing, target, setPhase) }
                            }
                        }
                    }
                }.mapNotNull { it.await() }.toMap()
            }
        } catch (e: Throwable) {
            for (target in paths.values) deleteDb(target)
            throw e
        }
        // Fold the paths that validated into the tracker, so a failed sync keeps them for the retry.
        for ((name, result) in fetched) {
            (result.getOrNull() as? DeltaSync.Fetched.Valid)?.let { downloads.record(name, it.path) }
        }
        // Coverage of each name, in sorted order.
        val out = sorted.map { name ->
            val outcome = fetched[name]
            when {
                // checkNotNull holds here because the only names absent from paths are those that
                // pathFor already knew.
                name !in paths -> name to TransportFiles.readCoverage(checkNotNull(downloads.pathFor(name)), name)  // already on disk
                // A null outcome means the budget declined this file before it started.
                outcome == null -> name to null                               // never started
                else -> when (val downloaded = outcome.getOrThrow()) {
                    is DeltaSync.Fetched.Valid -> name to downloaded.coverage
                    // A Gone file gets null coverage, like an unstarted one; getOrThrow above
                    // rethrows an exception captured by runCatching, after valid paths were
                    // already recorded.
                    DeltaSync.Fetched.Gone -> name to null
                    is DeltaSync.Fetched.Failed -> return downloaded.error  // fail fast; [downloads] keeps what fetched
                }
            }
        }
        return Result.Ok(out)
    }

    /**
     * Fetches one file into [plain], reusing a valid cached copy when there is one. The temp `.gz`
     * is deleted on every exit; [plain] is kept only when the outcome is [Fetched.Valid].
     */
    internal suspend fun downloadAndValidate(
        cloud: CloudStorage, name: TransportFileName, listing: Listing, plain: String,
        setPhase: (SyncPhase) -> Unit,
    ): Fetched {
        // partial is the path for the downloaded .gz, deleted on every exit below.
        val partial = partPath(name)
        // Both the .gz and the plain file are removed on any exception before it is rethrown.
        val fetched = try {
            validCached(name, plain, setPhase)
                ?: downloadAndValidateUnchecked(cloud, name, listing, plain, partial, setPhase)
        } catch (e: Throwable) {
            FileIO.delete(partial)
            deleteDb(plain)
            throw e
        }
        // The downloaded .gz is a temp; only a valid plain .db is kept.
        FileIO.delete(partial)
        // Gone or Failed outcomes leave no plain file or journal behind.
        if (fetched !is Fetched.Valid) deleteDb(plain)
        return fetched
    }

    /**
     * A valid copy unpacked from the cache onto [plain], or null to download again. Any error in the
     * check counts as an invalid copy, which is then dropped from the cache.
     */
    private fun validCached(name: TransportFileName, plain: String, setPhase: (SyncPhase) -> Unit): Fetched.Valid? {
        // The cached copy lives at cachedPath, not at [plain].
        val cached = cachedPath(name)
        // With no cached copy, null is returned without touching the phase.
        if (!FileIO.exists(cached)) return null
        setPhase(SyncPhase.MERGING) // checking a cached copy is local work, not a download.
        // cleanup holds the reason a cached copy was rejected, for the log line.
        val cleanup: String = try {
            val reason = unpackAndCheck(cached, plain, name)
            // An empty reason means the copy unpacked, looks like SQLite and matched the hash
            // prefix.
            if (reason.isEmpty()) {
                val validation = TransportFiles.validate(plain, ValidationTarget.Transport(name))
                // A valid copy returns early with its coverage, skipping the log and the eviction.
                if (validation == TransportValidation.Valid) return Fetched.Valid(plain, TransportFiles.readCoverage(plain, name))
                validation.toString()
            } else reason
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation must unwind, not be taken for an invalid copy.
            throw e
        } catch (e: Exception) {
            "${e::class.simpleName}: ${e.message}"
        }
        Log.info("Sync", "Sync: the cached copy of $name failed its check ($cleanup); downloading it again")
        deleteDb(plain)  // the invalid copy
        // Evicting the cached entry makes the next attempt download instead of checking the same
        // copy again.
        evictCached(name)
        return null
    }

    /**
     * Gunzips [gz] onto [plain] and checks that the result is a SQLite file whose SHA-256 starts with
     * [name]'s hash. An unreadable `.gz` is reported as a reason too. Leaves [plain] on disk whether or
     * not the file passes, so the caller can clean it up.
     *
     * @return empty string on a valid file, otherwise a description of the problem
     */
    private fun unpackAndCheck(gz: String, plain: String, name: TransportFileName): String {
        // Exceptions from decompression or hashing are caught below and returned as a reason
        // string.
        return try {
            Gzip.decompressFile(gz, plain, 1_073_741_824L)
            // The SQLite check runs before hashing, so a non-database file is rejected without
            // computing a digest.
            if (!plain.looksLikeSqliteFile()) return "not a SQLite file"
            val sha = ContentDigest.sha256File(plain)
            // The digest is lowercased and compared as a prefix against hash12; a null digest
            // counts as a mismatch.
            if (sha?.lowercase()?.startsWith(name.hash12) == true) "" else "hash mismatch"
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e  // never misread as an invalid file
        } catch (e: Exception) {
            "not a valid gzip file (${e.message})"
        }
    }

}
