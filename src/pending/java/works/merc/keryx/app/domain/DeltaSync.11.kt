/*
 * Uploads this device's pending sync file and folds the stream's cloud history, keeping delivery
 * bookkeeping in the local database. After an upload succeeds or reports a conflict, one
 * transaction trims the outbox, stores the last sequence number, marks the file applied, advances
 * the device cursor and drops the saved attempt; the local file is deleted only after that.
 * Folding runs only when the supplied check allows it, and most of its failures become success so
 * the run can continue. Downloads gives each fetched input a unique scratch path for one run, and
 * deleteAll removes the recorded ones.
 */
package works.merc.keryx.app.domain

import java.util.concurrent.CancellationException
import works.merc.keryx.app.core.CloudDataIncompatibleException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SchemaVersionException
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.FileIO

class DeltaSync(
    private val db: KeryxDatabase,
    /**
     * Checked right before any folding; when it returns false, folding is skipped.
     */
    private val compactionAllowed: suspend () -> Boolean,
) {

    /**
     * When null, every hook point is passed over; otherwise the callback receives the hook point
     * and the transport file name at fixed steps of the upload.
     */
    private var testHook: (suspend (SyncHookPoint, String) -> Unit)? = null

    /**
     * Per-run scratch paths for downloaded input files, keyed by the input's
     * transport file name.
     */
    private class Downloads(private val tempDir: String) {
        /**
         * Grows by one per newPath call, so scratch files in one run are named ks-in-0.db, then
         * ks-in-1.db, and so on.
         */
        private var counter: Int = 0
        /**
         * Keyed by the fileName string, so recording a second path under the same fileName
         * replaces the first, and only the last path is deleted.
         */
        private val paths = mutableMapOf<String, String>()

        // The path recorded for this input during this run, if any.
        fun pathFor(name: TransportFileName): String? = paths[name.fileName]

        /**
         * The new path is not remembered here, so deleteAll removes it only after it has been
         * passed to record.
         */
        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")

        fun record(name: TransportFileName, path: String) { paths[name.fileName] = path }

        /** Deletes every recorded download and forgets their paths. */
        fun deleteAll() {
            paths.values.forEach { p -> deleteDb(p) }
            paths.clear()
        }
    }

    /**
     * Delta and base files found in the cloud.
     */
    private class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
    ) {
        /** Mutable copy of the delta names. */
        val deltaNames: MutableSet<TransportFileName> = deltas.keys.toMutableSet()
    }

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

}
