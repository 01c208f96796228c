/*
 * Keeps the local sync bookkeeping and the sync files on disk in order. Bookkeeping lives in the
 * database as key/value rows in sync_state and as applied names and per-device cursors in
 * sync_bookkeeping. Files sit in three places: numbered pending files in the data directory,
 * downloaded copies in the sync cache directory, and per-run temporary downloads in the temp
 * directory. Cache pruning first reads the merged state and the saved base coverage, then deletes
 * every cache entry that is no longer needed. The cleanup helpers log their failures and keep
 * going, so a bad file never stops a run.
 */
package works.merc.keryx.app.domain

import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.FileIO

class DeltaSync(
    private val db: KeryxDatabase,
    private val tempDir: String,
    private val dataDir: String,
    private val syncCacheDir: String,
) {
    /**
     * The name follows PENDING_FILE_NAME, so a file made here is one that sweepPendingFiles
     * removes; number 7 gives "pending-7.db.gz".
     */
    private fun pendingPath(number: Long): String = FileIO.join(dataDir, "pending-$number.db.gz")

    /** Deletes the [PENDING_FILE_NAME] files left in the data directory. Failures are only logged. */
    private fun sweepPendingFiles() {
        val files = try {
            val dir = Path(dataDir)
            if (!SystemFileSystem.exists(dir)) return
            // Regex.matches must cover the whole name, so a name such as "pending-3.db.gz.part" is
            // left alone.
            SystemFileSystem.list(dir).filter { PENDING_FILE_NAME.matches(it.name) }
        } catch (e: Exception) {
            Log.warn("Sync", "Sync: listing saved send files failed: ${e.message}")
            return
        }
        for (file in files) {
            try {
                // With mustExist = false, a file that vanished after the listing raises no error,
                // and each delete has its own try so one failure doesn't stop the rest.
                SystemFileSystem.delete(file, mustExist = false)
            } catch (e: Exception) {
                Log.warn("Sync", "Sync: deleting the saved send file ${file.name} failed: ${e.message}")
            }
        }
    }

    private fun cachedPath(name: TransportFileName): String = FileIO.join(syncCacheDir, name.fileName)
    /**
     * The listing holds only transport file names, so a ".part" entry is never in the listed set,
     * and pruneMergedFromCache deletes it.
     */
    private fun partPath(name: TransportFileName): String = FileIO.join(syncCacheDir, "${name.fileName}.part")

    /** Deletes the cached copy of a file; a failure is only logged. */
    private fun evictCached(name: TransportFileName) {
        try {
            FileIO.delete(cachedPath(name))
        } catch (e: Exception) {
            Log.warn("Sync", "Sync: removing the cached copy of $name failed: ${e.message}")
        }
    }

    /** Deletes every entry of the download cache whose name [keep] declines. Failures are only logged. */
    private fun pruneCache(keep: (String) -> Boolean) {
        val entries = try {
            val dir = Path(syncCacheDir)
            if (!SystemFileSystem.exists(dir)) return
            SystemFileSystem.list(dir).filter { !keep(it.name) }
        } catch (e: Exception) {
            Log.warn("Sync", "Sync: listing the download cache failed: ${e.message}")
            return
        }
        for (entry in entries) {
            try {
                SystemFileSystem.delete(entry, mustExist = false)
            } catch (e: Exception) {
                Log.warn("Sync", "Sync: removing the cached file ${entry.name} failed: ${e.message}")
            }
        }
    }

    /**
     * Prunes the download cache down to the listed files that are still needed. Failures to read
     * the merged state are logged and skip the prune.
     */
    private fun pruneMergedFromCache(listing: Listing) {
        // Both reads share one try, so if either fails the prune is skipped rather than run on
        // half the state.
        val (merged, bases) = try {
            readMergedState() to loadBases()
        } catch (e: Exception) {
            Log.warn("Sync", "Sync: reading what to prune from the download cache failed: ${e.message}")
            return
        }
        // A listed delta that is not yet applied has no entry in bases, so the lookup falls back
        // to true and the file is kept; a listed base that lacks nothing is deleted.
        val listed = (listing.deltaNames + listing.bases.keys).mapTo(mutableSetOf()) { it.fileName }
        pruneCache { name ->
            // Kept while listed and not yet applied, unless it is a known base whose coverage
            // has already been fully merged.
            name in listed && name !in merged.applied &&
                (bases[name]?.let { merged.lacks(it) } ?: true)
        }
    }

    /**
     * A missing or unparseable value reads as 0.
     */
    private fun lastSeq(): Long = state("ks_last_seq")?.toLongOrNull() ?: 0

    private fun readMergedState(): MergedState {
        val applied = appliedNames()
        // Names that don't parse are skipped.
        val names = applied.mapNotNull(TransportFileName::parse)
        // Only deltas add (device, number) pairs; applied bases count only through their names.
        val appliedSeqs = names.filter { it.kind == TransportFileKind.DELTA }
            .mapTo(mutableSetOf()) { it.device to it.number }
        // If a device appears twice, associate keeps the last row.
        val cursor = db.sync_bookkeepingQueries.cursorAll().executeAsList()
            .associate { it.device to it.seq }
        // Example for lacks: with the cursor for device d at 3, a base head of 5, and (d, 4)
        // applied but not (d, 5), the base still lacks something. A head at or below the cursor
        // adds nothing for that device.
        return MergedState(applied, appliedSeqs, cursor)
    }

    private fun loadBases(): Map<String, BaseCoverage> = SyncBaseCache.decode(state("ks_bases"))

    /**
     * distinctBy keeps the first coverage for each name.
     */
    private fun saveBases(bases: Collection<BaseCoverage>) =
        setState("ks_bases", SyncBaseCache.encode(bases.distinctBy { it.name }))

    /** What has been merged locally: applied file names, applied delta seqs per device, and the per-device cursor. */
    private class MergedState(
        val applied: Set<String>,
        val appliedSeqs: Set<Pair<String, Long>>,
        val cursor: Map<String, Long>,
    ) {
        /**
         * True if the base covers a seq above the cursor that has not been applied, or covers a
         * file name that has not been applied.
         */
        fun lacks(base: BaseCoverage): Boolean =
            base.vector.any { (device, head) ->
                head > (cursor[device] ?: 0L) &&
                    ((cursor[device] ?: 0L) + 1..head).any { (device to it) !in appliedSeqs }
            } || base.covered.keys.mapNotNull(TransportFileName::parse).any { it.fileName !in applied }
    }

    private fun state(key: String): String? = db.sync_stateQueries.get(key).executeAsOneOrNull()
    private fun setState(key: String, value: String) = db.sync_stateQueries.upsert(key, value)
    private fun deleteState(key: String) = db.sync_stateQueries.delete(key)

    /**
     * A stored value that fails isSyncId counts as no generation.
     */
    private fun ownGeneration(): String? =
        state("ks_generation")?.takeIf { TransportFileName.isSyncId(it) }

    /**
     * Unlike ownGeneration, a missing or malformed id is an error here, not a null.
     */
    private fun deviceId(): String = state("ks_device_id")?.takeIf { TransportFileName.isSyncId(it) }
        ?: throw IllegalStateException("No sync identity")

    private fun appliedNames(): Set<String> = db.sync_bookkeepingQueries.appliedAll()
        .executeAsList().toSet()

    private companion object {
        val PENDING_FILE_NAME = Regex("pending-\\d+\\.db\\.gz")
        val MERGED_TABLES = arrayOf(
            "folders", "feeds", "tags", "feed_tags", "articles", "global_settings", "feed_fetch_state",
        )

        /** Deletes a database file together with its journal. */
        fun deleteDb(path: String) {
            // SQLite keeps a rollback journal beside the database as "<path>-journal", so both
            // files are removed.
            FileIO.delete(path)
            FileIO.delete("$path-journal")
        }
    }

    /** Temp files downloaded during a run, by transport file name. */
    private class Downloads(private val tempDir: String) {
        /**
         * Each newPath call bumps the counter, giving unique names within one instance: first
         * "ks-in-0.db", then "ks-in-1.db".
         */
        private var counter = 0

        private val paths = mutableMapOf<String, String>()

        fun pathFor(name: TransportFileName): String? = paths[name.fileName]

        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")

        fun record(name: TransportFileName, path: String) {
            paths[name.fileName] = path
        }

        fun deleteAll() {
            // Only paths passed to record are removed, and the map is emptied afterwards.
            paths.values.forEach(::deleteDb)
            paths.clear()
        }
    }

    private sealed interface Fetched {
        class Valid(val path: String, val coverage: BaseCoverage) : Fetched

        data object Gone : Fetched

        class Failed(val error: Result.Err) : Fetched
    }

    private class LegacyHandoff {
        var absorbed: LegacyCloudFile.Absorbed? = null
    }

    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
    ) {
        /**
         * This is a mutable copy of the keys, so names can be dropped from it without touching
         * deltas; it also feeds the listed set used for pruning.
         */
        val deltaNames = deltas.keys.toMutableSet()
    }

    private sealed interface Pointer {
        data object Absent : Pointer
        data class Present(val generation: String, val rev: String) : Pointer
    }

    private sealed interface Received {
        class Done(val path: String?) : Received
        data object Deferred : Received
    }
}
