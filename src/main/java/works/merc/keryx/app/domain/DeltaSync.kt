/*
 * Coordinates a sync against cloud storage by repeating attempts until one yields a result. Each
 * attempt gets its own LegacyHandoff, and any legacy file absorbed during it is discarded once the
 * attempt ends. Downloads tracks the temporary database files fetched during a sync so that all of
 * them can be deleted together.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.SqlDriver
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudDataIncompatibleException
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.KeryxException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SchemaVersionException
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.core.looksLikeSqliteFile
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.ContentDigest
import works.merc.keryx.app.platform.DatabaseMerger
import works.merc.keryx.app.platform.DeltaExporter
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.Gzip
import works.merc.keryx.app.platform.TransportFiles
import works.merc.keryx.app.platform.TransportValidation
import works.merc.keryx.app.platform.ValidationTarget

// The mark-pending statement (sync_index_pending). INSERT OR REPLACE also
// creates the row when it is missing.
const val MARK_INDEX_PENDING_SQL =
    "INSERT OR REPLACE INTO main.sync_state (key, value) VALUES ('sync_index_pending', '1')"

/** Syncs the local database through the cloud as generations of delta and
 * base files. */
class DeltaSync(
    private val driver: SqlDriver,
    private val db: KeryxDatabase,
    private val ftsManager: FtsManager,
    private val clock: Clock,
    private val localDbPath: String,
    /** Directory for transient downloads and temp databases. */
    private val tempDir: String,
    private val dataDir: String,
    private val syncCacheDir: String,
    private val newId: () -> String,
    private val compactionAllowed: suspend () -> Boolean,
    /** Phase sink: reports the current sync stage. See [SyncPhase]. */
    private val setPhase: (SyncPhase) -> Unit,
    private val publishIdRemaps: suspend () -> Unit = {},
) {

    private companion object {
        const val TAG = "Sync"

        /**
         * Matches whole transport names such as "pending-12.db.gz"; the number needs at least one
         * digit.
         */
        val PENDING_FILE_NAME = Regex("pending-\\d+\\.db\\.gz")

        val MERGED_TABLES = arrayOf(
            "folders", "feeds", "tags", "feed_tags",
            "articles", "global_settings", "feed_fetch_state",
        )

        /** Deletes a database file together with its `-journal` sidecar. */
        fun deleteDb(path: String) {
            FileIO.delete(path)
            FileIO.delete("$path-journal")
        }
    }

    /** Files downloaded this sync, keyed by transport file name; [deleteAll] removes them all. */
    private class Downloads(private val tempDir: String) {
        private val paths = mutableMapOf<String, String>()
        private var counter = 0 // keeps each download path unique

        /**
         * Returns null for a name that has not been recorded.
         */
        fun pathFor(name: TransportFileName): String? = paths[name.fileName]

        /** Allocates a unique temp path under [tempDir]. */
        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")

        /**
         * Recording the same file name again replaces the earlier path.
         */
        fun record(name: TransportFileName, path: String) {
            paths[name.fileName] = path
        }

        fun deleteAll() {
            // The map is cleared after the files are deleted, so a second call deletes nothing.
            paths.values.forEach { deleteDb(it) }
            paths.clear()
        }
    }

    /** Carries a legacy file absorbed during one sync attempt, so it can be discarded afterwards. */
    private class LegacyHandoff {
        /**
         * Stays null unless the attempt absorbs a legacy file.
         */
        var absorbed: LegacyCloudFile.Absorbed? = null
    }

    /** The deltas and bases one attempt found in the cloud. */
    internal class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: MutableMap<TransportFileName, CloudFileEntry>,
    ) {
        /** Deltas this listing covers: the listed ones plus those sent during
         * the attempt. */
        val deltaNames = deltas.keys.toMutableSet()
    }

    private sealed interface Received {
        /**
         * A null path means no base file was received.
         */
        class Done(val path: String?) : Received
        data object Deferred : Received
    }

    internal sealed interface Fetched {
        class Valid(val path: String, val coverage: BaseCoverage) : Fetched

        data object Gone : Fetched

        class Failed(val error: Result.Err) : Fetched
    }

    private sealed interface Pointer {
        data object Absent : Pointer
        data class Present(val generation: String, val rev: String) : Pointer
    }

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

    /** Test hook invoked at sync checkpoints with the hook point and the affected path. */
    var testHook: (suspend (SyncHookPoint, String) -> Unit)? = null

    // The hook is passed as a lambda instead of its current value, so a testHook assigned after
    // construction still reaches the legacy handler.
    private val legacy = LegacyCloudFile(
        db,
        clock,
        localDbPath,
        tempDir,
        setPhase,
        { merge: () -> Unit -> mergeAndRefresh(merge) },
        { testHook },
    )

    /**
     * Runs sync attempts until one produces a result; an attempt yields null when it has to be
     * retried. Gives up after three attempts.
     */
    suspend fun sync(
        cloud: CloudStorage,
        bulkTransferAllowed: suspend () -> Boolean = { true },
    ): Result<out SyncOutcome> {
        val maxAttempts = 3
        var attempt = 0
        while (attempt < maxAttempts) {
            // A fresh handoff per attempt keeps one attempt's absorbed file from leaking into the
            // next.
            val handoff = LegacyHandoff()
            try {
                val result = syncAttempt(cloud, handoff, bulkTransferAllowed)
                if (result != null) {
                    return result
                }
            } finally {
                // The finally block runs on return, on a null result and on a thrown exception, so
                // an absorbed file is always discarded; exceptions still propagate.
                handoff.absorbed?.let { legacy.discard(it) }
            }
            // With three null results, attempt goes 0, 1, 2, 3 and the loop ends.
            attempt++
        }
        Log.warn(TAG, "Sync failed after 3 attempts (the pointer kept changing)")
        return Result.Err(CloudStorageException("Sync failed after 3 retries"))
    }

    /*
     * Runs one sync attempt that exchanges the local database with cloud storage, which holds it as
     * generations of delta and base files. syncAttempt first settles the generation from the cloud
     * pointer. With no pointer, it may absorb the pre-delta file, resume or start a full send, and
     * then create the pointer. With a pointer, it either joins the named generation or resumes its own
     * unfinished send. It then finishes the pre-delta handoff, lists the generation, receives into
     * temporary files tracked by Downloads, sends, and compacts. Any step needing bulk transfer while
     * it is disallowed returns a deferral instead.
     */

    /** Runs one sync attempt: reads the pointer, joins or creates a
     * generation, absorbs the pre-delta file, merges what the cloud holds,
     * sends this device's changes and compacts. Returns null when creating
     * the pointer ran into a conflict. */
    private suspend fun syncAttempt(
        cloud: CloudStorage,
        handoff: LegacyHandoff,
        bulkTransferAllowed: suspend () -> Boolean,
    ): Result<SyncOutcome>? {
        setPhase(SyncPhase.CHECKING)
        // Once this attempt has joined a generation, both clone checks are skipped and receive is
        // told it rejoined.
        var rejoined = false
        val pointer = when (val read = readPointer(cloud)) {
            is Result.Err -> return read
            is Result.Ok -> read.value
        }
        val generation: String
        when (pointer) {
            Pointer.Absent -> {
                // The pre-delta file is checked only when no pointer exists yet.
                val changed = when (val checked = legacy.changed(cloud)) {
                    is Result.Err -> return checked
                    is Result.Ok -> checked.value
                }
                if (changed) {
                    if (!bulkTransferAllowed()) return deferred("the pre-delta file")
                    when (val found = legacy.absorb(cloud)) {
                        is Result.Err -> return found
                        is Result.Ok -> {
                            val value = found.value
                            // Found results other than Full leave the handoff empty, so finish
                            // gets null.
                            if (value is LegacyCloudFile.Found.Full) handoff.absorbed = value.file
                        }
                    }
                }
                var myGeneration = ownGeneration()
                // A send left unfinished under this device's generation is
                // completed before the pointer is created.
                if (myGeneration != null) {
                    // A missing or undecodable record gives null, and the safe calls then skip
                    // resuming.
                    val pending = SendAttempt.decode(state("ks_attempt"))
                    if (pending?.name?.generation == myGeneration) {
                        when (val resumed = resumeAttempt(cloud, myGeneration, bulkTransferAllowed)) {
                            is Result.Err -> return resumed
                            is Result.Ok -> if (!resumed.value) return deferred("resuming a full send")
                        }
                    }
                }
                // No generation, or nothing written under it yet: start a
                // fresh one with a full send.
                if (myGeneration == null || lastSeq() < 1L) {
                    // Permission is checked before newId, so a deferred attempt leaves no new
                    // generation joined.
                    if (!bulkTransferAllowed()) return deferred("creating a generation")
                    myGeneration = newId()
                    join(myGeneration, null)
                    when (val sent = sendFull(cloud, myGeneration, null, true)) {
                        is Result.Err -> return sent
                        is Result.Ok -> Unit
                    }
                }
                // A conflict here is reported as null rather than an error, as the return contract
                // states; other failures pass through.
                when (val published = createPointer(cloud, myGeneration)) {
                    is Result.Err ->
                        return if (published.exception is SyncConflictException) null else published
                    is Result.Ok -> Unit
                }
                generation = myGeneration
            }

            is Pointer.Present -> {
                // A device with no generation of its own also takes this branch, since null never
                // equals the pointer's generation.
                if (pointer.generation != ownGeneration()) {
                    // The pointer names another generation: join it.
                    if (!bulkTransferAllowed()) return deferred("rejoining a new generation")
                    join(pointer.generation, pointer.rev)
                    rejoined = true
                } else {
                    when (val resumed = resumeAttempt(cloud, pointer.generation, bulkTransferAllowed)) {
                        is Result.Err -> return resumed
                        is Result.Ok -> if (!resumed.value) return deferred("resuming a full send")
                    }
                }
                generation = pointer.generation
            }
        }

        val absorbed = handoff.absorbed
        // Cleared before finish runs, so a handoff reused by a later attempt never passes the same
        // absorbed file twice.
        handoff.absorbed = null
        when (val finished = legacy.finish(cloud, absorbed, bulkTransferAllowed)) {
            is Result.Err -> return finished
            is Result.Ok ->
                if (finished.value is SyncOutcome.DeferredForBulkTransfer) return deferred("the pre-delta file")
        }
        val listing = when (val listed = list(cloud, generation)) {
            is Result.Err -> return listed
            is Result.Ok -> listed.value
        }
        // Names from both maps are gathered so that pruneCache keeps only entries whose file name
        // the cloud still lists.
        val cloudNames = (listing.deltas.keys + listing.bases.keys).mapTo(mutableSetOf()) { it.fileName }
        pruneCache { fileName -> fileName in cloudNames }

        if (!rejoined && cloneDetectedInListing(listing)) {
            if (!bulkTransferAllowed()) return deferred("rejoining after a clone was detected")
            Log.warn(
                "Sync",
                "Sync: another copy of this database writes as this device; rejoining",
            )
            // Rejoins the same generation, passing the pointer revision read from state.
            join(generation, state("ks_pointer_rev"))
            rejoined = true
        }

        // Fresh for each attempt; the outer finally deletes everything it recorded, even when the
        // attempt returns early.
        val downloads = Downloads(tempDir)
        try {
            var basePath = when (val received = receive(cloud, listing, rejoined, downloads, bulkTransferAllowed)) {
                is Result.Err -> return received
                is Result.Ok -> when (val value = received.value) {
                    Received.Deferred -> return deferred("downloading a base")
                    is Received.Done -> value.path
                }
            }
            // The received base file is deleted once the send is done or
            // abandoned.
            val sentName = try {
                if (!rejoined && cloneDetectedInBases(listing)) {
                    // Deleted and nulled before rejoining, so the inner finally does not delete it
                    // twice and the freshly received base replaces it.
                    basePath?.let { deleteDb(it) }
                    basePath = null
                    if (!bulkTransferAllowed()) return deferred("rejoining after a clone was detected")
                    Log.warn("Sync", "Sync: a base covers deltas this device never wrote; rejoining")
                    join(generation, state("ks_pointer_rev"))
                    // Received again with rejoined set to true after the join.
                    basePath = when (val received = receive(cloud, listing, true, downloads, bulkTransferAllowed)) {
                        is Result.Err -> return received
                        is Result.Ok -> when (val value = received.value) {
                            Received.Deferred -> return deferred("downloading a base")
                            is Received.Done -> value.path
                        }
                    }
                }
                // A full send needs bulk transfer, so the attempt defers with the FULL_SEND stage
                // instead of sending.
                if (sendIsFull() && !bulkTransferAllowed()) {
                    return deferred("a full send", DeferralStage.FULL_SEND)
                }
                // The value is the name of the delta sent, or null, and becomes sentName.
                when (val sent = send(cloud, generation, basePath)) {
                    is Result.Err -> return sent
                    is Result.Ok -> sent.value
                }
            } finally {
                basePath?.let { deleteDb(it) }
            }
            // The delta just sent is added to the listing so that compaction counts it as covered.
            if (sentName != null) listing.deltaNames.add(sentName)
            when (val compacted = compact(cloud, generation, listing, downloads)) {
                is Result.Err -> return compacted
                is Result.Ok -> Unit
            }
        } finally {
            downloads.deleteAll()
            // Runs on every exit, including deferrals and errors, after the downloads are deleted.
            pruneMergedFromCache(listing)
        }
        // Reached only after send and compaction both succeed, so a deferred or failed attempt
        // never updates the timestamp.
        setState("last_synced_at", clock.nowMillis().toString())
        return Result.Ok(SyncOutcome.Completed)
    }

    /*
     * Coordinates cloud sync around a pointer file at "/keryx-sync.json" that names the current
     * generation, with local bookkeeping kept in the database. reset uploads a full base for a fresh
     * generation first and only then writes the pointer conditionally, so the pointer never names a
     * generation whose base is missing. If the pointer write hits a conflict, reset falls back to a
     * normal sync. readPointer avoids a download while the cloud revision still equals the stored
     * "ks_pointer_rev", which reset and createPointer keep up to date. Progress goes out through
     * setPhase, and bulk-transfer deferrals come back as successful outcomes rather than errors.
     */

    /**
     * Because stop returns Nothing, a Deferred value never produces a path: the caller's stop must
     * end the flow, and it is handed the deferral outcome for downloading a base.
     */
    private fun receivedPath(received: Received, stop: (Result<SyncOutcome>) -> Nothing): String? =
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

    /*
     * Tracks this device's place in a cloud sync generation. It writes the shared pointer file, joins
     * a generation with reset bookkeeping, resumes or drops a recorded send, and spots deltas that
     * reuse this device's identity. Membership lives in database state keys (device id, generation,
     * last sequence, pointer revision, attempt, bases) and in the bookkeeping tables. Joins and
     * identity changes commit in one transaction, and pending files are swept only after the commit.
     * resumeAttempt checks a recorded send in a fixed order (readable, same generation and device,
     * age, file integrity, bulk guard) before it uploads.
     */
    /**
     * Scratch files go under tempDir with fixed names and are removed in finally blocks; setPhase is
     * called only when a resumed send starts uploading.
     */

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

    /*
     * Brings this device's merged data up to date from a remote store of base and delta transport
     * files. receive() works in three passes over a Listing. First it folds the listed bases this
     * device lacks into a working SQLite file in tempDir. Next, if some device's sequence numbers show
     * a gap, it folds the listed bases not yet recorded and recomputes the deltas to fetch. Last, it
     * folds the missing deltas. When anything was folded, each device's sequence number is advanced
     * and the working file is handed to the caller, which must delete it.
     */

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
                if (!mayFetchBase(downloads, base, bulkTransferAllowed)) return Result.Ok(Received.Deferred)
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
                    if (!mayFetchBase(downloads, base, bulkTransferAllowed)) return Result.Ok(Received.Deferred)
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
                        downloads.foldIn(folded, work, ownGen, own, name)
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

    /*
     * Pulls delta and base transport files from cloud storage into temp paths, folds them into one
     * local base file, and decides which deltas still need fetching and whether any device's sequence
     * has a gap. Downloads keys each round's temp files by file name, so fetch reuses an earlier copy
     * and mayFetchBase can skip a download. fetchAndFold runs fetch and then foldIn, which creates an
     * empty base before the first fold. Callers share Ref.BooleanRef flags across these calls: one
     * marks the base as created, the other asks for a reset to the listed base when a file is gone.
     */
    /**
     * clock stamps the empty base that foldIn creates; setPhase gets MERGING before every fold and is
     * also handed to downloadAndValidate.
     */

    private fun lacks(state: MergedState, coverage: BaseCoverage): Boolean = state.lacks(coverage)

    /**
     * Folds the downloaded [name] into [basePath], first creating an empty base there
     * if [baseReady] is not yet set.
     */
    private fun Downloads.foldIn(
        baseReady: Ref.BooleanRef,
        basePath: String,
        generation: String,
        device: String,
        name: TransportFileName,
    ) {
        // baseReady is owned by the caller and survives between calls, so only the first fold of a
        // round creates the file and later folds add to it.
        if (!baseReady.element) {
            TransportFiles.createEmpty(
                basePath,
                TransportMeta(generation, TransportFileKind.BASE, device, 1L, clock.nowMillis()),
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
        generation: String,
        device: String,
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
        downloads.foldIn(baseReady, basePath, generation, device, name)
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

    /*
     * Fetches delta transport files from cloud storage into a temp directory and returns each file's
     * coverage. A local cached copy is reused when it unpacks and validates. fetchDeltas sorts the
     * names and skips any that Downloads already holds. It runs downloadAndValidate for the rest under
     * a four-permit semaphore and records only valid results in Downloads, so a retry can reuse them.
     * downloadAndValidate tries validCached first, which runs unpackAndCheck and then
     * TransportFiles.validate, and only then falls back to downloadAndValidateUnchecked. The temp .gz
     * is always deleted, and a plain .db file survives only when its outcome is valid.
     */
    /**
     * setPhase receives DOWNLOADING when fresh fetches begin and MERGING when a cached copy is being
     * checked.
     */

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
            if (!looksLikeSqliteFile(plain)) return "not a SQLite file"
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


    /*
     * Downloads a cloud transport file, unpacks and validates it, and folds verified data into the
     * local database. A download goes to a partial path, moves into the cache once complete, and is
     * unpacked to a plaintext file whose verdict becomes a Fetched outcome. A verified accumulator is
     * merged with one ordered batch of statements that brackets the merge in a sync_merging row,
     * records applied names and per-device cursors, and marks the index pending. mergeAndRefresh turns
     * merge failures into Result.Err, publishes id remaps, notifies listeners, then finishes indexing.
     */

    /**
     * Download [name] into the cache, unpack it to [plain] and validate it. A file that fails
     * its integrity check is evicted and downloaded once more before giving up; a failed
     * download reads as gone when the cloud no longer has the file.
     */
    private suspend fun downloadAndValidateUnchecked(
        cloud: CloudStorage,
        name: TransportFileName,
        listing: Listing,
        plain: String,
        part: String,
        setPhase: (SyncPhase) -> Unit,
    ): Fetched {
        // Keeps the text unpackAndCheck returned, so the final error can quote the last attempt.
        var unpacked = ""
        // Only an integrity-check failure loops; every other outcome returns from inside the first
        // pass.
        repeat(2) { attempt ->
            setPhase(SyncPhase.DOWNLOADING)
            SystemFileSystem.createDirectories(Path(syncCacheDir))
            // A delta entry wins over a base entry of the same name; a name in neither map is
            // downloaded by path.
            val entry = listing.deltas[name] ?: listing.bases[name]
            val downloaded = if (entry != null) cloud.downloadListed(entry, part)
            else cloud.download("/" + name.fileName, part)
            // The partial file is removed, then metadata separates a deleted file (Ok with null,
            // read as Gone) from other failures, which return the download's error.
            if (downloaded is Result.Err) {
                FileIO.delete(part)
                val remote = cloud.metadata("/" + name.fileName)
                if (remote is Result.Ok && remote.value == null) {
                    Log.info("Sync", "Sync: $name is listed but no longer exists")
                    return Fetched.Gone
                }
                Log.error("Sync", "Sync: download of $name failed: ${downloaded.exception.message}")
                return Fetched.Failed(downloaded)
            }
            val cached = cachedPath(name)
            // The cache path only ever receives a finished download.
            SystemFileSystem.atomicMove(Path(part), Path(cached))

            setPhase(SyncPhase.MERGING)
            unpacked = unpackAndCheck(cached, plain, name)
            // Only this branch validates and returns; any other text from unpackAndCheck falls
            // through to cleanup and another attempt.
            if (unpacked.isEmpty()) {
                val verdict = TransportFiles.validate(plain, ValidationTarget.Transport(name))
                // A file that is not valid is evicted so a later sync downloads it afresh.
                if (verdict != TransportValidation.Valid) {
                    evictCached(name)
                }
                return when (verdict) {
                    TransportValidation.Valid ->
                        Fetched.Valid(plain, TransportFiles.readCoverage(plain, name))
                    is TransportValidation.Corrupt -> {
                        Log.warn("Sync", "Cloud file $name is corrupt: ${verdict.reason}")
                        Fetched.Failed(
                            Result.Err(CloudDataIncompatibleException("Cloud file is corrupt")),
                        )
                    }
                    is TransportValidation.Undetermined -> {
                        Log.warn("Sync", "Cloud file $name could not be validated: ${verdict.reason}")
                        Fetched.Failed(
                            Result.Err(CloudStorageException("Cloud file could not be validated")),
                        )
                    }
                    is TransportValidation.TooNew ->
                        Fetched.Failed(Result.Err(SchemaVersionException(3L, verdict.version)))
                }
            }
            // Plaintext, journal and cached copy are cleared so the next attempt starts from a
            // fresh download.
            deleteDb(plain)
            evictCached(name)
            Log.warn("Sync", "Cloud file $name failed its integrity check (attempt ${attempt + 1}): $unpacked")
        }
        // Both downloads failed their integrity check
        return Fetched.Failed(Result.Err(CloudDataIncompatibleException("Cloud file is corrupt: $unpacked")))
    }

    /** Fold one verified accumulator into the database: its rows, and everything else it holds */
    private suspend fun mergeFolded(accumulator: String, merged: List<String>, cursorUpdates: Map<String, Long>): Result<Unit> {
        // These statements are passed in this order, so the sync_merging row is inserted first and
        // deleted last.
        val statements = buildList {
            // Opens the merge scope
            add("INSERT INTO main.sync_merging (flag) VALUES (1)")
            addAll(MergeSql.transport)
            // distinct avoids duplicate inserts, and INSERT OR IGNORE skips names already
            // recorded.
            for (name in merged.distinct()) {
                // Names and devices are spliced into SQL text; a malformed one throws here, before
                // mergeAndRefresh, so its catch never sees it.
                check(TransportFileName.parse(name) != null) { "Malformed name" }
                add("INSERT OR IGNORE INTO main.sync_applied (name) VALUES ('$name')")
            }
            for ((device, seq) in cursorUpdates) {
                // The upsert keeps the larger sequence: stored 7 with update 5 stays 7, update 9
                // becomes 9.
                check(TransportFileName.isSyncId(device)) { "Malformed device" }
                add(
                    "INSERT INTO main.sync_cursor (device, seq) VALUES ('$device', $seq)" +
                        " ON CONFLICT(device) DO UPDATE SET seq = MAX(seq, excluded.seq)",
                )
            }
            // Marks the index as behind the merged rows
            add(MARK_INDEX_PENDING_SQL)
            // Closes the merge scope
            add("DELETE FROM main.sync_merging")
        }
        return mergeAndRefresh { DatabaseMerger.mergeTransport(localDbPath, accumulator, statements) }
    }

    /** Run [merge], publish its id remaps, and let the index catch up; log and pass a failure through */
    private suspend fun mergeAndRefresh(merge: () -> Unit): Result<Unit> {
        // This is the class's setPhase, not the parameter passed to the download method.
        setPhase(SyncPhase.MERGING)
        try {
            merge()
        } catch (e: KeryxException) {
            // Known failures abort the merge and are passed on
            if (e is SchemaVersionException) {
                Log.warn(
                    "Sync",
                    "Merge aborted: cloud version ${e.cloudVersion} is newer " +
                        "than ${e.localVersion}",
                )
            } else {
                Log.warn("Sync", "Merge aborted: ${e.message}")
            }
            // Known failures are returned unchanged, keeping their specific type for the caller.
            return Result.Err(e)
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not swallowed by the catch-all below.
            throw e
        } catch (e: Throwable) {
            Log.error("Sync", "Merge failed", e)
            return Result.Err(CloudStorageException("Merge failed: ${e.message}"))
        }
        // Listeners hear of the merged tables whether or not publishing the id remaps succeeds
        try {
            // If publishing throws, listeners are still notified, the exception propagates, and
            // indexing is skipped.
            publishIdRemapsAfterCommit()
        } finally {
            driver.notifyListeners(*MERGED_TABLES)
        }
        // The merge's overall result is whatever finishing the index returns.
        return finishIndexing()
    }

    /*
     * Builds and uploads this device's outgoing sync objects, and holds the bookkeeping steps that run
     * around a merge. `send` checks the full-pending flag and picks `sendFull` or `sendDelta`. Each
     * path exports into the same temp file `ks-send.db` and hands it to `recordAndUpload`. That method
     * either just clears the outbox (for an empty export) or hashes, names, compresses, records the
     * attempt and uploads. Because both paths reuse that temp path, two sends must not overlap. The
     * other helpers prune applied-file marks, finish full-text indexing and publish id re-keys, and
     * each reports failures instead of throwing.
     */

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
        exceptPath: String?,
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
        exceptPath: String?,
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
                snapshotPath = copyPath,
                destPath = exportPath,
                meta = meta,
                exceptPath = exceptPath,
                // A base covers this device up to its own number.
                vector = if (asBase) mapOf(device to number) else emptyMap(),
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


    /*
     * Uploads this device's pending sync file and folds the stream's cloud history, keeping delivery
     * bookkeeping in the local database. After an upload succeeds or reports a conflict, one
     * transaction trims the outbox, stores the last sequence number, marks the file applied, advances
     * the device cursor and drops the saved attempt; the local file is deleted only after that.
     * Folding runs only when the supplied check allows it, and most of its failures become success so
     * the run can continue. Downloads gives each fetched input a unique scratch path for one run, and
     * deleteAll removes the recorded ones.
     */

    /**
     * Uploads the pending file and commits the delivery.
     *
     * The outbox drops and the [SendAttempt] deletion happen in the same transaction.
     * A `SyncConflictException` from the upload is treated as success; any other
     * failure is returned without committing.
     */
    private suspend fun uploadAndCommit(
        cloud: CloudStorage,
        attempt: SendAttempt,
        pending: String,
    ): Result<Unit> {
        val name = attempt.name.fileName
        testHook?.invoke(SyncHookPoint.BEFORE_SEND_UPLOAD, name)
        // The destination is a root-level path made from the file name.
        val uploaded = cloud.create("/$name", pending)
        // On any error other than a conflict, the method returns before the transaction, so the
        // database is unchanged and the pending file is kept for another try.
        if (uploaded is Result.Err && uploaded.exception !is SyncConflictException) {
            Log.error("Sync", "Sync: upload of $name failed: ${uploaded.exception.message}")
            return uploaded
        }
        testHook?.invoke(SyncHookPoint.AFTER_SEND_UPLOAD, name)
        // Drop the outbox through the captured high-water mark and commit the cursor
        // in the same transaction as the attempt deletion.
        db.transaction {
            // A null high-water mark leaves the outbox as it is, while the rest of the commit
            // still runs.
            attempt.highWaterSeq?.let { db.sync_bookkeepingQueries.deleteOutboxUpTo(it) }
            setState("ks_last_seq", attempt.number.toString())

            db.sync_bookkeepingQueries.insertApplied(name)
            // The cursor for the sending device is set to this attempt's number, the same value
            // stored as ks_last_seq above.
            db.sync_bookkeepingQueries.upsertCursor(attempt.name.device, attempt.number)
            // A full snapshot has now been delivered.
            if (attempt.full) db.sync_bookkeepingQueries.clearFullPending()
            deleteState("ks_attempt")
        }
        testHook?.invoke(SyncHookPoint.AFTER_SEND_COMMIT, name)
        // Remove the local working copy.
        FileIO.delete(pending)
        return Result.Ok(Unit)
    }

    /**
     * Folds this stream's history when compaction is allowed.
     *
     * Unexpected failures are logged and reported as success; errors other than
     * incompatible cloud data or schema version errors are logged and skipped.
     */
    private suspend fun compact(
        cloud: CloudStorage,
        generation: String,
        listing: Listing,
        downloads: Downloads,
    ): Result<Unit> {
        // The check comes before compactUnchecked, so a refusal costs no listing or download work.
        if (!compactionAllowed()) return Result.Ok(Unit)
        val folded = try {
            compactUnchecked(cloud, generation, listing, downloads)
        } catch (e: CancellationException) {
            // Cancellation is never swallowed.
            throw e
        } catch (e: Throwable) {
            Log.error("Sync", "Folding failed", e)
            // A thrown failure is turned into Ok here, so the filter below only sees errors that
            // compactUnchecked returns.
            Result.Ok(Unit)
        }
        return when (folded) {
            is Result.Ok -> folded
            is Result.Err -> when (val cause = folded.exception) {
                // These errors are passed on to the caller.
                is CloudDataIncompatibleException,
                is SchemaVersionException -> folded

                else -> {
                    // Any other returned error ends as Ok, so the caller goes on as if folding had
                    // finished.
                    Log.warn("Sync", "Folding skipped: ${cause.message}")
                    Result.Ok(Unit)
                }
            }
        }
    }


    /*
     * Runs one compaction segment against cloud storage. It loads the stored base coverage and checks
     * whether enough listed deltas are left uncovered. If so, it fetches the coverage of unknown
     * listed bases one at a time, keeping files in Downloads, saves coverage pruned to the listed
     * bases, and checks again. If the threshold still holds, it builds a base from the non-dominated
     * coverage, records it in the listing's mutable bases map, and ends with garbage collection.
     */
    /**
     * Delta sync against cloud storage. This part holds compaction: fetching the
     * coverage of listed base files, building a base over the non-dominated known
     * coverage once enough deltas are left uncovered, and collecting garbage.
     */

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


    /*
     * Builds a new base snapshot by folding existing cloud bases and the deltas they do not yet cover
     * into one local database, then gzips and uploads it. Listing supplies the cloud names, Downloads
     * maps each fetched name to a local temp path, and buildBase drives fetching, folding, hashing,
     * compressing and uploading in that order. Any lost compaction permission or missing download
     * returns Ok(null) rather than an error, and the temp files are removed on every exit.
     */

    /** 既存の base と未収録の delta を新しい base に畳み込み、アップロードする。*/
    private suspend fun buildBase(
        cloud: CloudStorage,
        generation: String,
        self: String,
        inputBases: List<BaseCoverage>,
        listing: Listing,
        downloads: Downloads,
    ): Result<Pair<BaseCoverage, CloudFileEntry>?> {
        // Only deltas that no input base covers are bundled; when every delta is already covered, no
        // new base is built.
        val bundled = listing.deltaNames.filter { delta -> inputBases.none { it.covers(delta) } }
        if (bundled.isEmpty()) return Result.Ok(null)
        // The new number is one past this device's highest base in the listing, so own bases numbered
        // 3 and 5 give 6, and none gives 1.
        val number = (listing.bases.keys.filter { it.device == self }.maxOfOrNull { it.number } ?: 0L) + 1
        val tempBase = FileIO.join(tempDir, "ks-base.db")
        val tempGz = FileIO.join(tempDir, "ks-base.db.gz")
        try {
            setPhase(SyncPhase.PREPARING)
            val meta = TransportMeta(
                generation = generation,
                kind = TransportFileKind.BASE,
                device = self,
                number = number,
                createdAt = clock.nowMillis(),
            )
            TransportFiles.createEmpty(tempBase, meta)
            // 既存の base を先に新しい base へ畳み込む。
            inputBases.map { it.fileName }.forEach { base ->
                currentCoroutineContext().ensureActive()
                // Permission is rechecked before each base download, and returning Ok(null) abandons the
                // build quietly while finally still cleans up.
                if (!compactionAllowed()) return Result.Ok(null)
                when (val fetched = fetch(cloud, base, listing, downloads)) {
                    is Result.Err -> return fetched
                    is Result.Ok -> {
                        if (fetched.value == null) return Result.Ok(null)
                        setPhase(SyncPhase.PREPARING)
                        // checkNotNull turns a missing recorded path for a fetched base into an exception
                        // instead of a silent skip.
                        TransportFiles.fold(tempBase, checkNotNull(downloads.pathFor(base)), base, extendVector = false)
                    }
                }
            }
            val fetchedDeltas = fetchDeltas(cloud, bundled, listing, downloads, { compactionAllowed() })
            when (fetchedDeltas) {
                is Result.Err -> return fetchedDeltas
                is Result.Ok -> {
                    // A single delta with a null download abandons the whole build, so a base is only
                    // finalized when every bundled delta was folded in.
                    if (fetchedDeltas.value.any { (_, downloaded) -> downloaded == null }) return Result.Ok(null)
                    setPhase(SyncPhase.PREPARING)
                    fetchedDeltas.value.forEach { (name) ->
                        currentCoroutineContext().ensureActive()
                        TransportFiles.fold(tempBase, checkNotNull(downloads.pathFor(name)), name, extendVector = false)
                    }
                    TransportFiles.finalizeBase(tempBase)
                }
            }
            val rawDigest = ContentDigest.sha256File(tempBase)
                ?: error("The new base cannot be read")
            // The digest is taken from the uncompressed base, and its first 12 characters, lowercased,
            // are passed to meta.fileName to form the new name.
            val sha = rawDigest.lowercase().take(12)
            val newName = meta.fileName(sha)
            val coverage = TransportFiles.readCoverage(tempBase, newName)
            Gzip.compressFile(tempBase, tempGz)
            // The reported size is that of the gzip file, falling back to 0 when its metadata cannot be
            // read.
            val size = SystemFileSystem.metadataOrNull(
                Path(tempGz),
            )?.size ?: 0L
            currentCoroutineContext().ensureActive()
            if (!compactionAllowed()) return Result.Ok(null)
            setPhase(SyncPhase.UPLOADING)
            testHook?.invoke(SyncHookPoint.BEFORE_BASE_UPLOAD, newName.fileName)
            // A SyncConflictException from create is not returned, so the build still reports the new
            // base and its coverage.
            when (val created = cloud.create("/" + newName.fileName, tempGz)) {
                is Result.Err -> if (created.exception !is SyncConflictException) {
                    return created
                }
                is Result.Ok -> Unit
            }
            Log.info("Sync", "Folded ${bundled.size} deltas into base $newName")
            return Result.Ok(coverage to CloudFileEntry(newName.fileName, "", size))
        } finally {
            // Runs on success, on early Ok(null) returns, on errors and on cancellation alike.
            deleteDb(tempBase)
            FileIO.delete(tempGz)
        }
    }



    /**
     * Delete remote bases that are dominated by another existing remote base, and deltas
     * that a surviving base covers before the cutoff.
     */
    private suspend fun collectGarbage(
        cloud: CloudStorage,
        listing: Listing,
        bases: List<BaseCoverage>,
    ) {
        // Caches presence per base name, so each base's metadata is fetched at most once per
        // collection; an Err or null result is cached as absent.
        val baseExists = mutableMapOf<String, Boolean>()

        // Cached check whether a base file is still present on the cloud.
        suspend fun exists(base: BaseCoverage): Boolean = baseExists.getOrPut(base.name) {
            val meta = cloud.metadata("/" + base.name)
            meta is Result.Ok && meta.value != null
        }

        val deletedBases = mutableSetOf<String>()
        // A base already deleted in this loop never counts as a dominator, so it cannot justify
        // deleting another base.
        for (victim in bases.sortedBy { it.name }) {
            // Checked before each remote call so a cancelled sync stops between deletions.
            currentCoroutineContext().ensureActive()
            val dominator = bases.firstOrNull {
                it.name !in deletedBases && it.dominates(victim)
            } ?: continue
            // Only the first matching dominator is checked; if it is absent remotely, the victim
            // is kept.
            if (!exists(dominator)) continue
            testHook?.invoke(SyncHookPoint.BEFORE_GC_DELETE, victim.name)
            // A failed delete only logs, so the victim stays in the listing, in the saved bases
            // and in survivingBases.
            when (val res = cloud.delete("/" + victim.name)) {
                is Result.Ok -> deletedBases += victim.name
                is Result.Err -> Log.warn("Sync", "GC: deleting base ${victim.name} failed: ${res.exception.message}")
            }
        }
        if (deletedBases.isNotEmpty()) {
            listing.bases.keys.removeAll { it.fileName in deletedBases }
            // Rewrites the stored base list without the bases deleted remotely.
            saveBases(loadBases().values.filter { it.name !in deletedBases })
        }

        // Only deltas covered more than 7 days ago are deleted.
        val coveredCutoff = clock.nowMillis() - 604_800_000L
        val survivingBases = bases.filter { it.name !in deletedBases }
        for (name in listing.deltaNames.sortedBy { it.fileName }) {
            currentCoroutineContext().ensureActive()
            // Takes the first surviving base that covers this delta before the cutoff.
            val coverer = survivingBases.firstOrNull { it.coveredBefore(name, coveredCutoff) } ?: continue
            if (!exists(coverer)) continue
            testHook?.invoke(SyncHookPoint.BEFORE_GC_DELETE, name.fileName)
            val res = cloud.delete("/" + name.fileName)
            // A failed delta delete is logged and the loop moves on to the next name.
            if (res is Result.Err) {
                Log.warn("Sync", "GC: deleting delta $name failed: ${res.exception.message}")
            }
        }
    }

    /*
     * Keeps the local sync bookkeeping and the sync files on disk in order. Bookkeeping lives in the
     * database as key/value rows in sync_state and as applied names and per-device cursors in
     * sync_bookkeeping. Files sit in three places: numbered pending files in the data directory,
     * downloaded copies in the sync cache directory, and per-run temporary downloads in the temp
     * directory. Cache pruning first reads the merged state and the saved base coverage, then deletes
     * every cache entry that is no longer needed. The cleanup helpers log their failures and keep
     * going, so a bad file never stops a run.
     */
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

}
