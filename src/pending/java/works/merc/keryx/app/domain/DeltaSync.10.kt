/*
 * Builds and uploads this device's outgoing sync objects, and holds the bookkeeping steps that run
 * around a merge. `send` checks the full-pending flag and picks `sendFull` or `sendDelta`. Each
 * path exports into the same temp file `ks-send.db` and hands it to `recordAndUpload`. That method
 * either just clears the outbox (for an empty export) or hashes, names, compresses, records the
 * attempt and uploads. Because both paths reuse that temp path, two sends must not overlap. The
 * other helpers prune applied-file marks, finish full-text indexing and publish id re-keys, and
 * each reports failures instead of throwing.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.SqlDriver
import java.util.concurrent.CancellationException
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.ContentDigest
import works.merc.keryx.app.platform.DeltaExporter
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.Gzip
import works.merc.keryx.app.platform.TransportFiles

class DeltaSync(
    private val driver: SqlDriver,
    private val db: KeryxDatabase,
    private val ftsManager: FtsManager,
    private val clock: Clock,
    private val localDbPath: String,
    private val tempDir: String,
    private val setPhase: (SyncPhase) -> Unit,
    /** Publishes tag/folder id re-keys. */
    private val publishIdRemaps: suspend () -> Unit,
) {
    private companion object {
        /** Deletes a database file and its rollback journal. */
        fun deleteDb(path: String) {
            FileIO.delete(path)
            // The journal is removed as well, so a stale one never sits beside the next database
            // written to the same path.
            FileIO.delete("$path-journal")
        }
    }

    /** One listing of the folder: its deltas and its bases. */
    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
    ) {
        /** The delta names, copied out of [deltas] as mutable working state. */
        val deltaNames = deltas.keys.toMutableSet()
    }

    /**
     * Runs [publishIdRemaps]; a failure is logged rather than thrown, and the next merge or
     * launch catches up.
     */
    private suspend fun publishIdRemapsAfterCommit() {
        try {
            publishIdRemaps()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Log.warn(
                TAG,
                "Publishing tag/folder id re-keys failed; the next merge or launch catches up: " +
                    failure.message,
            )
        }
    }

    /**
     * Indexes just-merged articles. A failure leaves `sync_index_pending` set and is reported
     * rather than thrown.
     */
    private suspend fun finishIndexing(): Result<Unit> {
        // `articles` listeners are notified and `sync_index_pending` is cleared only after
        // `indexMissing` returns; any earlier failure leaves both untouched for a retry.
        setPhase(SyncPhase.INDEXING)
        try {
            ftsManager.indexMissing()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Log.error(TAG, "Indexing merged articles failed; the next sync retries it", failure)
            return Result.Err(CloudStorageException("Indexing merged articles failed: ${failure.message}"))
        }
        driver.notifyListeners("articles")
        deleteState("sync_index_pending")
        return Result.Ok(Unit)
    }

    /**
     * Drops applied marks for files that left the folder and that no known base covers by name.
     * This device's own non-base files are dropped only once a known base covers them.
     */
    private fun dropUnlisted(listing: Listing, self: String?, known: Collection<BaseCoverage>) {
        // Listed names are compared as plain file-name strings, the same form stored in the
        // applied marks.
        val listed = (listing.deltas.keys + listing.bases.keys).mapTo(mutableSetOf()) { it.fileName }
        // Names found in any known base's `covered` map are always kept, whether or not they are
        // still listed.
        val justBases = known.flatMapTo(mutableSetOf()) { it.covered.keys }
        val stale = appliedNames().filter { name ->
            name !in listed && name !in justBases && run {
                // A name is stale if it cannot be parsed, is a base, or belongs to another device.
                // This device's own unlisted delta is dropped only when some known base covers it;
                // otherwise it is kept.
                val parsed = TransportFileName.parse(name)
                parsed == null || parsed.kind == TransportFileKind.BASE || parsed.device != self ||
                    known.any { it.covers(parsed) }
            }
        }
        if (stale.isEmpty()) return
        // All stale marks are deleted in one transaction, so a failure leaves none of them
        // half-removed.
        db.transaction {
            stale.forEach { db.sync_bookkeepingQueries.deleteApplied(it) }
        }
    }

    /** True when the next send must be full. */
    private fun sendIsFull(): Boolean =
        db.sync_bookkeepingQueries.captureState().executeAsOne().full_pending == 1L

    /**
     * Captures and uploads this device's next object: a full copy while the full-pending flag
     * is set, a delta otherwise. [exceptPath] is handed to the full export.
     */
    private suspend fun send(
        cloud: CloudStorage,
        generation: String,
        exceptPath: String,
    ): Result<TransportFileName?> =
        if (sendIsFull()) sendFull(cloud, generation, exceptPath, asBase = false)
        else sendDelta(cloud, generation)

    /**
     * Numbers the delta one past `lastSeq()`, so a last sequence of 41 gives 42. A null export
     * returns Ok(null) and leaves the outbox unchanged. An export whose row counts are all zero
     * goes on as empty.
     */
    private suspend fun sendDelta(
        cloud: CloudStorage,
        generation: String,
    ): Result<TransportFileName?> {
        setPhase(SyncPhase.PREPARING)
        val exportPath = FileIO.join(tempDir, "ks-send.db")
        val number = lastSeq() + 1
        val meta = TransportMeta(
            generation = generation,
            kind = TransportFileKind.DELTA,
            device = deviceId(),
            number = number,
            clock.nowMillis(),
        )
        val export = try {
            DeltaExporter.exportDelta(localDbPath, exportPath, meta)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Log.error(TAG, "Building the delta failed", failure)
            // The partial export is removed before returning; the outbox and flags stay untouched.
            deleteDb(exportPath)
            return Result.Err(CloudStorageException("Building the delta failed: ${failure.message}"))
        }
        if (export == null) return Result.Ok(null)
        val upTo = export.highWaterSeq
        // `all` on an empty map is true, so an export with no counted tables is also treated as
        // empty.
        val empty = export.rowCounts.values.all { it == 0L }
        return recordAndUpload(cloud, exportPath, meta, upTo, full = false, empty = empty)
    }

    /**
     * Captures this device's entire content as one full send, as a base file when [asBase].
     * The capture works on a private copy of the database, deleted afterwards.
     */
    private suspend fun sendFull(
        cloud: CloudStorage,
        generation: String,
        exceptPath: String,
        asBase: Boolean,
    ): Result<TransportFileName?> {
        setPhase(SyncPhase.PREPARING)
        val exportPath = FileIO.join(tempDir, "ks-send.db")
        val copyPath = FileIO.join(tempDir, "ks-full-copy.db")
        val device = deviceId()
        val number = lastSeq() + 1
        // A full send that is not a base travels as a delta-kind file holding the whole content.
        val kind = if (asBase) TransportFileKind.BASE else TransportFileKind.DELTA
        val meta = TransportMeta(
            generation = generation,
            kind = kind,
            device = device,
            number = number,
            clock.nowMillis(),
        )
        val export = try {
            // The export reads from the copy rather than from `localDbPath`; the copy is removed
            // in `finally` on success and on failure alike.
            DeltaExporter.copyForFullSend(localDbPath, copyPath)
            DeltaExporter.exportFull(
                sourcePath = copyPath,
                destPath = exportPath,
                meta = meta,
                exceptPath = exceptPath,
                // A base covers this device up to its own number.
                coverage = if (asBase) mapOf(device to number) else emptyMap(),
            )
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Log.error(TAG, "Building the full send failed", failure)
            deleteDb(exportPath)
            return Result.Err(CloudStorageException("Building the full send failed: ${failure.message}"))
        } finally {
            deleteDb(copyPath)
        }
        // A base is never treated as empty, so it is uploaded even with zero rows. A zero-row full
        // delta only clears the outbox and the full-pending flag.
        val empty = !asBase && export.rowCounts.values.all { it == 0L }
        return recordAndUpload(cloud, exportPath, meta, export.highWaterSeq, full = true, empty = empty)
    }

    /**
     * Records the send attempt, compresses and uploads the export. An empty export uploads
     * nothing: it only clears the outbox up to [highWater] and, for a full send, the
     * full-pending flag. Returns the uploaded name, or null when nothing was uploaded.
     */
    private suspend fun recordAndUpload(
        cloud: CloudStorage,
        exportPath: String,
        meta: TransportMeta,
        /** The export's high-water sequence, the outbox fence for this object. */
        highWater: Long?,
        full: Boolean,
        empty: Boolean,
    ): Result<TransportFileName?> {
        if (empty) {
            deleteDb(exportPath)
            // Clearing the outbox and clearing the flag share one transaction; a null `highWater`
            // leaves the outbox as it is.
            db.transaction {
                if (highWater != null) db.sync_bookkeepingQueries.deleteOutboxUpTo(highWater)
                if (full) db.sync_bookkeepingQueries.clearFullPending()
            }
            return Result.Ok(null)
        }
        // The compressed file is staged at a path keyed by the object's number.
        val pending = pendingPath(meta.number)
        val remoteName = try {
            // The digest covers the uncompressed export, and the first 12 characters of its
            // lowercased form go into the remote name.
            val sha = ContentDigest.sha256File(exportPath) ?: error("The file to send cannot be read")
            val named = meta.fileName(sha.lowercase().take(12))
            // A base's coverage is saved before the file is compressed.
            if (meta.kind == TransportFileKind.BASE) {
                // Coverage is read from the uncompressed export and merged into the stored bases
                // here, because the `finally` below deletes that export right after compression.
                saveBases(loadBases().values + TransportFiles.readCoverage(exportPath, named))
            }
            Gzip.compressFile(exportPath, pending)
            named
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Log.error(TAG, "Preparing the send failed", failure)
            // Only the staged file needs removing here; the export is deleted by `finally` on
            // every path.
            FileIO.delete(pending)
            return Result.Err(CloudStorageException("Preparing the send failed: ${failure.message}"))
        } finally {
            deleteDb(exportPath)
        }
        // The attempt carries the number, remote name, outbox fence and full flag that
        // `uploadAndCommit` needs to finish the send.
        val attempt = SendAttempt(meta.number, remoteName, highWater, full)
        // The attempt is recorded before the upload starts.
        setState("ks_attempt", attempt.encode())
        setPhase(SyncPhase.UPLOADING)
        // A successful upload yields the remote name; an error is passed through unchanged.
        return when (val uploaded = uploadAndCommit(cloud, attempt, pending)) {
            is Result.Ok -> Result.Ok(remoteName)
            is Result.Err -> uploaded
        }
    }

}

/**
 * File-private log tag used for every message above.
 */
private const val TAG = "Sync"
