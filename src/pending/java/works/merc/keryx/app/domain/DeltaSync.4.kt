/*
 * Coordinates cloud sync around a pointer file at "/keryx-sync.json" that names the current
 * generation, with local bookkeeping kept in the database. reset uploads a full base for a fresh
 * generation first and only then writes the pointer conditionally, so the pointer never names a
 * generation whose base is missing. If the pointer write hits a conflict, reset falls back to a
 * normal sync. readPointer avoids a download while the cloud revision still equals the stored
 * "ks_pointer_rev", which reset and createPointer keep up to date. Progress goes out through
 * setPhase, and bulk-transfer deferrals come back as successful outcomes rather than errors.
 */
package works.merc.keryx.app.domain

import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudDataIncompatibleException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.FileIO

class DeltaSync(
    private val db: KeryxDatabase,
    private val clock: Clock,
    private val tempDir: String,
    private val newId: () -> String,
    private val setPhase: (SyncPhase) -> Unit,
    private val legacy: LegacyCloudFile,
) {

    /** Test hook invoked at sync checkpoints with the hook point and the affected path. */
    internal var testHook: (suspend (SyncHookPoint, String) -> Unit)? = null

    private sealed interface Received {
        data object Deferred : Received
        class Done(val path: String) : Received
    }

    /**
     * Because stop returns Nothing, a Deferred value never produces a path: the caller's stop must
     * end the flow, and it is handed the deferral outcome for downloading a base.
     */
    private fun receivedPath(received: Received, stop: (Result<SyncOutcome>) -> Nothing): String =
        when (received) {
            Received.Deferred -> stop(deferred("downloading a base"))
            is Received.Done -> received.path
        }

    /**
     * The deferral is reported as Ok with DeferredForBulkTransfer, so callers treat it as a
     * finished pass rather than a failure; the stage defaults to RECEIVE.
     */
    private fun deferred(what: String, stage: DeferralStage = DeferralStage.RECEIVE): Result<SyncOutcome> {
        Log.info("Sync", "Sync: stopped before $what; it waits for a network that allows bulk transfers")
        return Result.Ok(SyncOutcome.DeferredForBulkTransfer(stage))
    }

    /**
     * Replaces the cloud data with a fresh generation built from local state. If another
     * device publishes its reset first, this device joins that generation instead.
     */
    suspend fun reset(cloud: CloudStorage): Result<Unit> {
        setPhase(SyncPhase.CHECKING)
        // A null metadata result means no pointer exists yet, and the later write then becomes
        // create-only.
        val current = when (val m = cloud.metadata("/keryx-sync.json")) {
            is Result.Ok -> m.value
            is Result.Err -> return m
        }
        // Publish the new base before committing the pointer.
        val gen = newId()
        join(gen, null)
        when (val base = sendFull(cloud, gen, exceptPath = null, asBase = true)) {
            is Result.Ok -> Unit
            is Result.Err -> return base
        }

        setPhase(SyncPhase.UPLOADING)
        // The expected revision is the one read before the upload, so a pointer changed by another
        // device in the meantime makes the write fail with a conflict instead of overwriting it.
        val reset = writePointer(cloud, gen, current?.rev, createOnly = current == null)
        val winner = when (reset) {
            is Result.Ok -> reset.value
            is Result.Err -> {
                // Only a conflict leads to a sync; its outcome is discarded and any Ok becomes
                // Unit, while every other error is returned unchanged.
                if (reset.exception is SyncConflictException) {
                    Log.warn("Sync", "Reset: another device reset the cloud data first; joining its generation")
                    return when (val synced = sync(cloud)) {
                        is Result.Ok -> Result.Ok(Unit)
                        is Result.Err -> synced
                    }
                }
                return reset
            }
        }
        // Recording the winning revision lets readPointer reuse this generation without
        // downloading the pointer again.
        setState("ks_pointer_rev", winner)

        // The legacy file is replaced only after the new pointer is committed, and a failure here
        // stops the reset before the sync time is stamped.
        val dropped = legacy.replaceOnReset(cloud)
        when (dropped) {
            is Result.Ok -> Unit
            is Result.Err -> return dropped
        }
        // The timestamp is written only once every earlier step has succeeded.
        setState("last_synced_at", clock.nowMillis().toString())
        return Result.Ok(Unit)
    }

    /**
     * Clears the connection-bound state (connection keys, outbox, applied ledger, cursors and
     * capture state) in one transaction, then sweeps pending files and prunes the cache.
     */
    fun clearConnectionState() {
        // All five clears share one transaction, so the outbox, ledger, cursors and capture flags
        // are never left partly reset.
        db.transaction {
            db.sync_stateQueries.deleteConnectionKeys()
            db.sync_bookkeepingQueries.clearOutbox()
            db.sync_bookkeepingQueries.clearApplied()
            db.sync_bookkeepingQueries.clearCursors()
            db.sync_bookkeepingQueries.setCapture(0, 0)
        }
        sweepPendingFiles()
        pruneCache { false }
    }

    /**
     * True when a sync pass would have work to do: captured local edits in the outbox or a
     * pending full resync.
     */
    fun hasPendingChanges(): Boolean {
        // A missing capture row counts as having nothing pending.
        val cap = db.sync_bookkeepingQueries.captureState().executeAsOneOrNull() ?: return false
        if (cap.enabled != 1L) return false // capture disabled
        // A pending full resync counts as work even when the outbox is empty.
        if (cap.full_pending == 1L) return true
        return db.sync_bookkeepingQueries.outboxNonEmpty().executeAsOne()
    }

    private suspend fun readPointer(cloud: CloudStorage): Result<Pointer> {
        val meta = when (val m = cloud.metadata("/keryx-sync.json")) {
            is Result.Ok -> m.value
            is Result.Err -> {
                Log.error("Sync", "Sync: pointer metadata failed: ${m.exception.message}")
                return m
            }
        } ?: return Result.Ok(Pointer.Absent)
        // Our own generation is reused without a download only while the cloud still reports
        // the pointer revision stored locally.
        val own = ownGeneration()
        if (own != null && meta.rev == state("ks_pointer_rev")) return Result.Ok(Pointer.Present(own, meta.rev))
        val file = FileIO.join(tempDir, "ks-pointer.json")
        return try {
            val pulled = when (val p = cloud.download("/keryx-sync.json", file)) {
                is Result.Ok -> p.value
                is Result.Err -> return p
            }
            // Reject an oversized pointer before reading it into memory.
            val size = SystemFileSystem.metadataOrNull(Path(file))?.size ?: 0L
            // The limit is 65536 bytes, and a file whose size cannot be read counts as 0 and
            // passes the check.
            if (size > 65536L) {
                return Result.Err(CloudDataIncompatibleException(
                    "Cloud sync pointer is unusable: too large"))
            }
            // Text that cannot be read is parsed as an empty string, and a parse error is returned
            // as it is.
            val parsed = SyncPointer.parse(FileIO.readText(file).orEmpty())
            when (parsed) {
                is Result.Ok -> {
                    // A downloaded pointer naming our own generation records its revision.
                    if (parsed.value == own) setState("ks_pointer_rev", pulled.rev)
                    Result.Ok(Pointer.Present(parsed.value, pulled.rev))
                }
                is Result.Err -> parsed
            }
        } finally {
            // Running in finally, the delete also happens on the early returns for a failed
            // download or an oversized file.
            FileIO.delete(file)
        }
    }

    /** Publishes the pointer for a new generation; the write fails if a pointer already exists. */
    private suspend fun createPointer(cloud: CloudStorage, generation: String): Result<Unit> {
        setPhase(SyncPhase.UPLOADING)
        // With no expected revision and createOnly set, an existing pointer makes the write fail,
        // and that error is returned without storing any revision.
        val created = writePointer(cloud, generation, expectedRev = null, createOnly = true)
        val rev = when (created) {
            is Result.Ok -> created.value
            is Result.Err -> return created
        }
        setState("ks_pointer_rev", rev)
        // The hook runs only after the new revision has been stored locally.
        testHook?.invoke(SyncHookPoint.AFTER_POINTER_CREATE, "/keryx-sync.json")
        return Result.Ok(Unit)
    }
}
