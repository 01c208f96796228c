/*
 * Moves a sync round off the single-file cloud format at /keryx.db.gz. The code detects whether
 * the root holds a file other than the recorded stub, then downloads, decompresses and validates
 * it, and merges it into the local database through the supplied mergeAndRefresh. finish archives
 * the merged file under a fresh backup name and uploads the stub, conditioned on the downloaded
 * revision, absorbing again when that revision conflicts. replaceOnReset archives and replaces the
 * file the same way but without merging. The stub's revision lives in sync_state under
 * ks_legacy_stub_rev, and every temporary file is removed in finally blocks except the gz that an
 * Absorbed result still holds.
 */
package works.merc.keryx.app.domain

import java.util.concurrent.CancellationException

import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudDataIncompatibleException
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SchemaVersionException
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.core.cloudBackupPath
import works.merc.keryx.app.core.looksLikeSqliteFile
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.DatabaseMerger
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.Gzip
import works.merc.keryx.app.platform.TransportFiles
import works.merc.keryx.app.platform.TransportValidation
import works.merc.keryx.app.platform.ValidationTarget

/**
 * The pre-delta `keryx.db.gz` transition of a sync round: absorbing the legacy file, archiving a
 * merged legacy file, replacing it with the stub, and the reset-time replacement.
 */
internal class LegacyCloudFile(
    private val db: KeryxDatabase,
    private val clock: Clock,
    private val localDbPath: String,
    private val tempDir: String,
    private val setPhase: (SyncPhase) -> Unit,
    /** The round's merge-and-refresh: runs [block] against the local database, then refreshes. */
    private val mergeAndRefresh: suspend (block: () -> Unit) -> Result<Unit>,
    private val testHook: () -> (suspend (SyncHookPoint, String) -> Unit)?,
) {
    /** What the cloud root held. */
    sealed interface Found {
        /** The pre-delta file already is the stub. */
        data object Stub : Found
        /**
         * The file was merged; its downloaded gz stays on disk for archiving until someone calls
         * discard on it.
         */
        class Full(val file: Absorbed) : Found
        /**
         * No pre-delta file exists at the cloud root.
         */
        data object Absent : Found
    }

    /** A legacy file downloaded, integrity-checked and merged. */
    class Absorbed(val gzPath: String, val rev: String)

    /** The revision of the stub last found or placed, null if there is none. */
    fun stubRev(): String? =
        db.sync_stateQueries.get("ks_legacy_stub_rev").executeAsOneOrNull()

    /** Whether the cloud root holds a pre-delta file other than the recorded stub. */
    suspend fun changed(cloud: CloudStorage): Result<Boolean> {
        /**
         * A successful lookup with a null value means no file is present, which counts as
         * unchanged.
         */
        val meta = when (val r = cloud.metadata("/keryx.db.gz")) {
            is Result.Ok -> r.value ?: return Result.Ok(false)
            is Result.Err -> {
                Log.error(TAG, "Sync: metadata of the pre-delta file failed: ${r.exception.message}")
                return r
            }
        }
        /**
         * With no recorded stub, stubRev() is null, so any existing file compares as changed.
         */
        return Result.Ok(meta.rev != stubRev())
    }

    /**
     * Downloads and integrity-checks the pre-delta file, retrying once with a fresh download, and
     * merges it into the local database. A stub and an absent file need no merge.
     */
    suspend fun absorb(cloud: CloudStorage): Result<Found> {
        // Each call takes a fresh number, so a re-absorb inside finish writes to new temp names
        // and never overwrites a gz still held by an earlier Absorbed.
        val n = downloads++
        val gz = FileIO.join(tempDir, "ks-legacy-$n.db.gz")
        val plain = FileIO.join(tempDir, "ks-legacy-$n.db")
        // Set only after a successful merge, so the finally block keeps the gz for the returned
        // Absorbed and deletes it on every other path.
        var keep = false
        try {
            var reason = ""
            // A corrupt gzip or non-SQLite payload is downloaded once more; if both attempts fail,
            // the error carries the second attempt's reason.
            repeat(2) {
                setPhase(SyncPhase.DOWNLOADING)
                val meta = when (val r = cloud.download("/keryx.db.gz", gz)) {
                    is Result.Ok -> r.value
                    is Result.Err -> {
                        // The file may have vanished before the download; then it is absent.
                        val after = cloud.metadata("/keryx.db.gz")
                        if (after is Result.Ok && after.value == null) return Result.Ok(Found.Absent)
                        Log.error(TAG, "Sync: download of the pre-delta file failed: ${r.exception.message}")
                        return r
                    }
                }
                setPhase(SyncPhase.MERGING)
                // Any decompression or check failure becomes a non-empty reason that triggers the
                // retry. Cancellation is rethrown so a cancelled round stops instead of being
                // counted as corruption.
                reason = try {
                    Gzip.decompressFile(gz, plain, 1_073_741_824L)
                    if (looksLikeSqliteFile(plain)) "" else "not a SQLite file"
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    "not a valid gzip file (${e.message})"
                }
                if (reason.isEmpty()) {
                    // The stub is recognised before validation, and its revision is recorded so
                    // later changed() calls return false for it.
                    if (TransportFiles.isLegacyStub(plain)) {
                        db.sync_stateQueries.upsert("ks_legacy_stub_rev", meta.rev)
                        return Result.Ok(Found.Stub)
                    }
                    // Validation failures return at once and are not retried, unlike gzip or
                    // SQLite-format failures.
                    validate(plain)?.let { return it }
                    val merged = mergeAndRefresh {
                        // The extra statement runs within the same merge and sets
                        // sync_index_pending to 1 in the local sync_state.
                        DatabaseMerger.merge(
                            localDbPath, plain, KeryxDatabase.Schema.version,
                            MergeSql.all + MARK_INDEX_PENDING_SQL,
                        )
                    }
                    // On a failed merge keep stays false, so the gz is deleted by the finally
                    // block.
                    when (merged) {
                        is Result.Ok -> Unit
                        is Result.Err -> return merged
                    }
                    Log.info(TAG, "Merged the pre-delta cloud database (rev ${meta.rev})")
                    testHook()?.invoke(SyncHookPoint.AFTER_LEGACY_MERGE, "/keryx.db.gz")
                    keep = true
                    return Result.Ok(Found.Full(Absorbed(gz, meta.rev)))
                }
                // Removes the rejected plain file and its journal before the next attempt reuses
                // the same path.
                deleteDb(plain)
                Log.warn(TAG, "The pre-delta cloud file failed its integrity check (attempt ${it + 1}): $reason")
            }
            // Reached only after both attempts produced a non-empty reason.
            return Result.Err(CloudDataIncompatibleException("Cloud file is corrupt: $reason"))
        } finally {
            deleteDb(plain)
            if (!keep) FileIO.delete(gz)
        }
    }

    /**
     * Validates a pre-delta database before merging it. Corrupt is an incompatibility, too new a
     * schema failure, and an unreadable file a storage failure.
     */
    private fun validate(plain: String): Result.Err? =
        when (val v = TransportFiles.validate(plain, ValidationTarget.PreDelta(KeryxDatabase.Schema.version))) {
            // Null tells absorb to continue, because it only returns when an Err comes back.
            TransportValidation.Valid -> null
            is TransportValidation.Corrupt -> {
                Log.warn(TAG, "The pre-delta cloud file is corrupt: ${v.reason}")
                Result.Err(CloudDataIncompatibleException("Cloud file is corrupt"))
            }
            is TransportValidation.TooNew -> Result.Err(
                SchemaVersionException(KeryxDatabase.Schema.version, v.version),
            )
            is TransportValidation.Undetermined -> {
                // An undetermined result is reported as a storage failure, not as incompatible
                // cloud data.
                Log.warn(TAG, "The pre-delta cloud file could not be validated: ${v.reason}")
                Result.Err(CloudStorageException("Cloud file could not be validated"))
            }
        }

    /**
     * Archives the merged pre-delta file unless a stub was recorded before, then replaces the file
     * with the stub. A file that changed before the replacement is absorbed again.
     */
    suspend fun finish(
        cloud: CloudStorage,
        merged: Absorbed?,
        bulkTransferAllowed: suspend () -> Boolean = { true },
    ): Result<SyncOutcome> {
        // A non-null merged file is owned from here on: the finally block discards whatever is
        // still held.
        var absorbed = merged
        val stub = FileIO.join(tempDir, "ks-legacy-stub.db")
        val stubGz = "$stub.gz"
        try {
            // Without an earlier merge, this call checks for changes and absorbs the file itself;
            // an unchanged root completes at once.
            if (absorbed == null) {
                when (val state = changed(cloud)) {
                    is Result.Ok -> if (!state.value) return Result.Ok(SyncOutcome.Completed)
                    is Result.Err -> return state
                }
                // Checked before every full-file download or archive upload, and answered with a
                // RECEIVE-stage deferral.
                if (!bulkTransferAllowed()) {
                    return Result.Ok(SyncOutcome.DeferredForBulkTransfer(DeferralStage.RECEIVE))
                }
                when (val result = absorb(cloud)) {
                    is Result.Ok -> when (val found = result.value) {
                        Found.Absent, Found.Stub -> return Result.Ok(SyncOutcome.Completed)
                        is Found.Full -> absorbed = found.file
                    }
                    is Result.Err -> return result
                }
            }
            // The archive is written only while no stub has ever been recorded.
            if (stubRev() == null) {
                if (!bulkTransferAllowed()) {
                    return Result.Ok(SyncOutcome.DeferredForBulkTransfer(DeferralStage.RECEIVE))
                }
                // absorbed is non-null here because it was either passed in or set from Found.Full
                // above.
                when (val archived = backup(cloud, absorbed.gzPath)) {
                    is Result.Ok -> Unit
                    is Result.Err -> return archived
                }
            }
            // The stub is built once and reused by every upload attempt below.
            when (val prepared = prepareStub(stub, stubGz)) {
                is Result.Ok -> Unit
                is Result.Err -> return prepared
            }
            // A file that changed before the stub replaced it is absorbed again, at most three times.
            repeat(3) {
                // Every path that reaches an attempt has either set absorbed or already returned.
                val file = checkNotNull(absorbed)
                setPhase(SyncPhase.ARCHIVING)
                testHook()?.invoke(SyncHookPoint.BEFORE_STUB_UPLOAD, "/keryx.db.gz")
                // The expected revision makes the upload conflict instead of overwriting a file
                // another writer changed after the download.
                when (val upload = cloud.upload("/keryx.db.gz", stubGz, file.rev)) {
                    is Result.Ok -> {
                        testHook()?.invoke(SyncHookPoint.AFTER_STUB_UPLOAD, "/keryx.db.gz")
                        // Recording the new revision makes changed() return false for this stub
                        // afterwards.
                        db.sync_stateQueries.upsert("ks_legacy_stub_rev", upload.value.rev)
                        Log.info(TAG, "Placed the pre-delta stub (rev ${upload.value.rev})")
                        return Result.Ok(SyncOutcome.Completed)
                    }
                    is Result.Err -> {
                        // Only a conflict falls through to another attempt; any other error ends
                        // finish.
                        if (upload.exception !is SyncConflictException) {
                            Log.error(TAG, "Sync: placing the pre-delta stub failed: ${upload.exception.message}")
                            return upload
                        }
                    }
                }
                Log.info(TAG, "Sync: the pre-delta file changed before the stub replaced it; absorbing it again")
                // The stale gz is deleted and absorbed cleared, so the finally block acts only on
                // a file still held.
                discard(file)
                absorbed = null
                if (!bulkTransferAllowed()) {
                    return Result.Ok(SyncOutcome.DeferredForBulkTransfer(DeferralStage.RECEIVE))
                }
                when (val result = absorb(cloud)) {
                    is Result.Ok -> when (val found = result.value) {
                        Found.Absent, Found.Stub -> return Result.Ok(SyncOutcome.Completed)
                        is Found.Full -> absorbed = found.file
                    }
                    is Result.Err -> return result
                }
            }
            // Reached when all three uploads conflicted, each followed by a successful re-absorb.
            Log.warn(TAG, "Placing the pre-delta stub failed after 3 attempts (the file kept changing)")
            return Result.Err(CloudStorageException("Placing the pre-delta stub failed after 3 retries"))
        } finally {
            // Deletes the held gz on every exit, including successful ones, because the archive
            // has already been written by then.
            absorbed?.let(::discard)
            deleteDb(stub)
            FileIO.delete(stubGz)
        }
    }

    /**
     * The reset-time transition: archives whatever pre-delta file the root holds, then replaces it
     * with the stub. A file that already is the stub is only recorded.
     */
    suspend fun replaceOnReset(cloud: CloudStorage): Result<Unit> {
        // Shares the counter with absorb, so reset temp names never collide with a held absorbed
        // gz.
        val n = downloads++
        val gz = FileIO.join(tempDir, "ks-legacy-$n.db.gz")
        val plain = FileIO.join(tempDir, "ks-legacy-$n.db")
        val stub = FileIO.join(tempDir, "ks-legacy-stub.db")
        val stubGz = "$stub.gz"
        // Tracks whether the stub is built, so it is built at most once across the three attempts.
        var stubPrepared = false
        try {
            repeat(3) {
                setPhase(SyncPhase.ARCHIVING)
                val remote = when (val r = cloud.metadata("/keryx.db.gz")) {
                    is Result.Ok -> r.value ?: return Result.Ok(Unit)
                    is Result.Err -> {
                        Log.error(TAG, "Reset: metadata of the pre-delta file failed: ${r.exception.message}")
                        return r
                    }
                }
                // The root already holds the recorded stub, so there is nothing to replace.
                if (remote.rev == stubRev()) return Result.Ok(Unit)
                val meta = when (val r = cloud.download("/keryx.db.gz", gz)) {
                    is Result.Ok -> r.value
                    is Result.Err -> {
                        // The file may have vanished before the download; then there is nothing to replace.
                        val after = cloud.metadata("/keryx.db.gz")
                        if (after is Result.Ok && after.value == null) return Result.Ok(Unit)
                        Log.error(TAG, "Reset: download of the pre-delta file failed: ${r.exception.message}")
                        return r
                    }
                }
                // Recognising the stub by content also covers a stub whose revision was never
                // recorded here; only its revision is then saved.
                if (isStubFile(gz, plain)) {
                    db.sync_stateQueries.upsert("ks_legacy_stub_rev", meta.rev)
                    return Result.Ok(Unit)
                }
                // Every attempt archives the file it just downloaded, so a file that changed
                // between attempts gets its own archive copy.
                when (val archived = backup(cloud, gz)) {
                    is Result.Ok -> Unit
                    is Result.Err -> return archived
                }
                if (!stubPrepared) {
                    when (val prepared = prepareStub(stub, stubGz)) {
                        is Result.Ok -> Unit
                        is Result.Err -> return prepared
                    }
                    stubPrepared = true
                }
                setPhase(SyncPhase.ARCHIVING)
                testHook()?.invoke(SyncHookPoint.BEFORE_STUB_UPLOAD, "/keryx.db.gz")
                // The upload expects the downloaded revision, so a file changed meanwhile conflicts
                // instead of being overwritten.
                when (val upload = cloud.upload("/keryx.db.gz", stubGz, meta.rev)) {
                    is Result.Ok -> {
                        testHook()?.invoke(SyncHookPoint.AFTER_STUB_UPLOAD, "/keryx.db.gz")
                        db.sync_stateQueries.upsert("ks_legacy_stub_rev", upload.value.rev)
                        Log.info(TAG, "Reset: archived the unusable pre-delta file and placed the stub (rev ${upload.value.rev})")
                        return Result.Ok(Unit)
                    }
                    is Result.Err -> {
                        if (upload.exception !is SyncConflictException) {
                            Log.error(TAG, "Reset: placing the pre-delta stub failed: ${upload.exception.message}")
                            return upload
                        }
                    }
                }
                Log.info(TAG, "Reset: the pre-delta file changed before the stub replaced it; reading it again")
                // Removes the conflicting download before the next attempt fetches the file again
                // to the same path.
                FileIO.delete(gz)
            }
            // Reached after three conflicting uploads in a row.
            Log.warn(TAG, "Reset: placing the pre-delta stub failed after 3 attempts (the file kept changing)")
            return Result.Err(CloudStorageException("Placing the pre-delta stub failed after 3 retries"))
        } finally {
            FileIO.delete(gz)
            deleteDb(plain)
            deleteDb(stub)
            FileIO.delete(stubGz)
        }
    }

    /**
     * Builds the stub database and its gzip copy. Any throwable except cancellation becomes a
     * storage error, so a failed build never reaches an upload.
     */
    private fun prepareStub(stub: String, stubGz: String): Result<Unit> =
        try {
            TransportFiles.createLegacyStub(stub)
            Gzip.compressFile(stub, stubGz)
            Result.Ok(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.error(TAG, "Preparing the pre-delta stub failed", e)
            Result.Err(CloudStorageException("Preparing the pre-delta stub failed: ${e.message}"))
        }

    /** Whether [gz] decompresses to a SQLite file that is the pre-delta stub. */
    private fun isStubFile(gz: String, plain: String): Boolean {
        return try {
            // The same decompression as in absorb; plain is always deleted in finally, so this
            // check leaves no file behind.
            Gzip.decompressFile(gz, plain, 1_073_741_824L)
            looksLikeSqliteFile(plain) && TransportFiles.isLegacyStub(plain)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any unreadable payload is treated as not a stub, so it gets archived and replaced.
            false
        } finally {
            deleteDb(plain)
        }
    }

    fun discard(file: Absorbed) {
        // Only the gz needs deleting, because absorb has already removed the decompressed copy.
        FileIO.delete(file.gzPath)
    }

    /**
     * Writes the pre-delta archive copy at a path nobody has used, never overwriting one another
     * device created.
     */
    private suspend fun backup(cloud: CloudStorage, gzPath: String): Result<Unit> {
        setPhase(SyncPhase.ARCHIVING)
        // Attempt 0 uses the clock-based name as is; a later attempt n inserts "-n" before the
        // suffix, so "A.db.gz.bak" becomes "A-1.db.gz.bak" and so on up to "-99".
        val base = cloudBackupPath(clock.nowMillis())
        repeat(BACKUP_NAME_ATTEMPTS) { attempt ->
            val name = if (attempt == 0) base else base.removeSuffix(".db.gz.bak") + "-$attempt.db.gz.bak"
            testHook()?.invoke(SyncHookPoint.BEFORE_LEGACY_BACKUP, name)
            // create reports a conflict when the name is taken, and the loop then tries the next
            // suffix instead of overwriting.
            when (val create = cloud.create(name, gzPath)) {
                is Result.Ok -> return Result.Ok(Unit)
                is Result.Err -> {
                    if (create.exception !is SyncConflictException) {
                        Log.error(TAG, "Sync: archiving the pre-delta file failed: ${create.exception.message}")
                        return create
                    }
                }
            }
        }
        // All BACKUP_NAME_ATTEMPTS names conflicted.
        return Result.Err(CloudStorageException("No free archive name for the pre-delta file"))
    }

    /**
     * Starts at 0, so the first temp files are ks-legacy-0.db.gz and ks-legacy-0.db.
     */
    private var downloads = 0

    private companion object {
        const val TAG = "Sync"

        const val BACKUP_NAME_ATTEMPTS = 100

        /** Deletes a throwaway database file and its journal left by closing it. */
        fun deleteDb(path: String) {
            FileIO.delete(path)
            FileIO.delete("$path-journal")
        }
    }
}
