/*
 * Tracks this device's place in a cloud sync generation. It writes the shared pointer file, joins
 * a generation with reset bookkeeping, resumes or drops a recorded send, and spots deltas that
 * reuse this device's identity. Membership lives in database state keys (device id, generation,
 * last sequence, pointer revision, attempt, bases) and in the bookkeeping tables. Joins and
 * identity changes commit in one transaction, and pending files are swept only after the commit.
 * resumeAttempt checks a recorded send in a fixed order (readable, same generation and device,
 * age, file integrity, bulk guard) before it uploads.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.ContentDigest
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.Gzip

/**
 * Scratch files go under tempDir with fixed names and are removed in finally blocks; setPhase is
 * called only when a resumed send starts uploading.
 */
class DeltaSync(
    private val db: KeryxDatabase,
    private val clock: Clock,
    private val tempDir: String,
    private val newId: () -> String,
    private val setPhase: (SyncPhase) -> Unit,
) {

    /** A folder listing split by kind: the largest delta file per name, and the largest base per name. */
    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
    ) {
        /**
         * A separate mutable copy of the delta keys, so names can be removed from it while deltas
         * keeps every entry.
         */
        val deltaNames: MutableSet<TransportFileName> = deltas.keys.toMutableSet()
    }

    /**
     * Writes the pointer for the generation through a local temp file and returns the revision
     * the cloud reports for it. With [createOnly] the file is created, otherwise it is uploaded
     * against [expectedRev].
     */
    private suspend fun writePointer(
        cloud: CloudStorage,
        generation: String,
        expectedRev: String?,
        createOnly: Boolean,
    ): Result<String> {
        // The temp file is deleted in the finally block whether the create or upload succeeds,
        // returns an error or throws.
        val localPath = FileIO.join(tempDir, "ks-pointer-out.json")
        return try {
            FileIO.writeText(localPath, SyncPointer.encode(generation))
            val result =
                if (createOnly) {
                    cloud.create("/keryx-sync.json", localPath)
                } else {
                    cloud.upload("/keryx-sync.json", localPath, expectedRev)
                }
            // Only the revision of the written entry is passed on; an error result is returned
            // unchanged.
            when (result) {
                is Result.Ok -> Result.Ok(result.value.rev)
                is Result.Err -> result
            }
        } finally {
            FileIO.delete(localPath)
        }
    }

    /** Lands the device identity, starting position, pointer baseline and a clean queue — one commit. */
    private fun join(generation: String, pointerRev: String?) {
        val deviceId = newId()
        // One transaction, so a failure leaves either the old membership or the complete new one,
        // never a mix of the two.
        db.transaction {
            setState("ks_device_id", deviceId)
            setState("ks_generation", generation)
            setState("ks_last_seq", "0")
            // A null revision removes any stored baseline, so no revision from an earlier
            // generation survives the join.
            if (pointerRev != null) setState("ks_pointer_rev", pointerRev) else deleteState("ks_pointer_rev")
            deleteState("ks_attempt")
            deleteState("ks_received_at")
            deleteState("ks_bases")
            db.sync_bookkeepingQueries.clearCursors()
            db.sync_bookkeepingQueries.clearApplied()
            db.sync_bookkeepingQueries.clearOutbox()
            db.sync_bookkeepingQueries.setCapture(1, 1)
        }
        // Runs after the commit, outside the transaction.
        sweepPendingFiles()
        Log.info("Sync", "Joined generation $generation as device $deviceId")
    }

    /** Takes a fresh device identity, restarts the sequence and drops the recorded send. */
    private fun takeNewIdentity() {
        db.transaction {
            setState("ks_device_id", newId())
            setState("ks_last_seq", "0")
            deleteState("ks_attempt")
        }
        sweepPendingFiles()
    }

    /**
     * Continues a recorded send. A full send uploads only when the caller's guard allows it;
     * otherwise false is returned. An unreadable send, one of another generation or identity,
     * one older than twelve hours or one whose saved file is missing or damaged makes the
     * device take a new identity instead.
     */
    private suspend fun resumeAttempt(
        cloud: CloudStorage,
        generation: String,
        bulkTransferAllowed: suspend () -> Boolean,
    ): Result<Boolean> {
        val raw = state("ks_attempt")
        if (raw == null) {
            sweepPendingFiles()
            return Result.Ok(true)
        }
        val attempt = SendAttempt.decode(raw)
        // An undecodable attempt is cleared together with the identity change, so the same record
        // cannot fail on the next call.
        if (attempt == null) {
            Log.warn("Sync", "Sync: the recorded send is unreadable; taking a new sync identity")
            db.transaction {
                setState("ks_device_id", newId())
                setState("ks_last_seq", "0")
                deleteState("ks_attempt")
            }
            return Result.Ok(true)
        }
        val path = pendingPath(attempt.number)
        // The attempt's file name must carry both the current generation and the stored device id.
        val sameWorld =
            attempt.name.generation == generation && attempt.name.device == state("ks_device_id")
        if (!sameWorld) {
            // The saved send belongs to another generation or device identity.
            Log.warn("Sync", "Sync: dropping a send of another generation or identity")
            takeNewIdentity()
            return Result.Ok(true)
        }
        val age = clock.nowMillis() - attempt.name.createdAt
        // 43,200,000 ms is twelve hours. A send created 13 hours ago (46,800,000 ms) fails the
        // check, and so does a negative age, where the creation time is ahead of the clock.
        val young = age in 0L..43_200_000L
        if (!young) {
            Log.warn("Sync", "Sync: the recorded send is too old to resume; taking a new sync identity")
            takeNewIdentity()
            return Result.Ok(true)
        }
        // Checked before any upload so a missing or corrupted file is never sent under the
        // recorded name.
        if (!pendingFileMatches(path, attempt.name.hash12)) {
            Log.warn("Sync", "Sync: the saved send is missing or damaged; taking a new sync identity")
            takeNewIdentity()
            return Result.Ok(true)
        }
        if (attempt.full) {
            // The attempt stays recorded, so a later call with the guard allowing it resumes the
            // same send.
            if (!bulkTransferAllowed()) return Result.Ok(false)
        }
        setPhase(SyncPhase.UPLOADING)
        // An upload error is passed back as is; only success maps to true.
        return when (val uploaded = uploadAndCommit(cloud, attempt, path)) {
            is Result.Ok -> Result.Ok(true)
            is Result.Err -> uploaded
        }
    }

    /** True when the pending file decompresses to a database whose digest carries the promised hash. */
    private fun pendingFileMatches(gzipPath: String, hash12: String): Boolean {
        if (!FileIO.exists(gzipPath)) return false
        val plainPath = FileIO.join(tempDir, "ks-verify.db")
        return try {
            // The decompressed size is bounded at 1 GiB; a failure or overflow throws and lands in
            // the catch below.
            Gzip.decompressFile(gzipPath, plainPath, 1024L * 1024 * 1024)
            // hash12 must be a prefix of the lowercase hex digest; a null digest gives false.
            ContentDigest.sha256File(plainPath)?.lowercase()?.startsWith(hash12) == true
        } catch (e: Exception) {
            Log.warn("Sync", "Sync: the saved send cannot be read: ${e.message}")
            false
        } finally {
            // Removes the decompressed copy and its journal on every path.
            deleteDb(plainPath)
        }
    }

    /** One folder listing for the generation, split into deltas and bases. */
    private suspend fun list(
        cloud: CloudStorage,
        generation: String,
    ): Result<Listing> {
        val listed = cloud.list(TransportFileName.prefixOf(generation))
        return when (listed) {
            is Result.Ok -> {
                val deltas = LinkedHashMap<TransportFileName, CloudFileEntry>()
                val bases = LinkedHashMap<TransportFileName, CloudFileEntry>()
                for (entry in listed.value) {
                    // Entries whose names do not parse or belong to another generation are
                    // skipped.
                    val name = TransportFileName.parse(entry.name)?.takeIf { it.generation == generation } ?: continue
                    // A name listed twice keeps the larger copy.
                    val bucket = if (name.kind == TransportFileKind.DELTA) deltas else bases
                    val current = bucket[name]
                    // With copies of sizes 100 and 80, the 100 copy is kept whichever is listed
                    // first; on equal sizes the first one listed stays.
                    if (current == null || entry.size > current.size) bucket[name] = entry
                }
                Result.Ok(Listing(deltas, bases))
            }
            is Result.Err -> {
                Log.error("Sync", "Sync: listing failed: ${listed.exception.message}")
                listed
            }
        }
    }

    /**
     * True when a listed delta carries our device id but is none of ours: at or below our last
     * sequence it is neither applied nor covered by a base, above it it is not the send in progress.
     */
    private fun cloneDetectedInListing(listing: Listing): Boolean {
        // Without a stored device id no delta can be counted as ours, so no clone is reported.
        val myDevice = state("ks_device_id") ?: return false
        val lastSeq = lastSeq()
        val pending = SendAttempt.decode(state("ks_attempt"))?.name
        val known = appliedNames()
        val bases = loadBases().values
        return listing.deltas.keys.any { name ->
            if (name.device != myDevice) return@any false
            // With last sequence 5, our delta 3 counts as foreign unless it is in the applied
            // names or a base covers it; delta 7 counts unless it is the pending send's name.
            if (name.number <= lastSeq) {
                name.fileName !in known && bases.none { it.covers(name) }
            } else {
                // When no send is recorded, pending is null and every delta of ours above the last
                // sequence counts.
                name != pending
            }
        }
    }

    private companion object {
        // Deletes a database file together with its journal.
        fun deleteDb(path: String) {
            // The journal beside the database file is deleted as well, so no leftover journal is
            // paired with a later file at the same path.
            FileIO.delete(path)
            FileIO.delete("$path-journal")
        }
    }
}
