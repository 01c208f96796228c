/*
 * Runs one sync attempt that exchanges the local database with cloud storage, which holds it as
 * generations of delta and base files. syncAttempt first settles the generation from the cloud
 * pointer. With no pointer, it may absorb the pre-delta file, resume or start a full send, and
 * then create the pointer. With a pointer, it either joins the named generation or resumes its own
 * unfinished send. It then finishes the pre-delta handoff, lists the generation, receives into
 * temporary files tracked by Downloads, sends, and compacts. Any step needing bulk transfer while
 * it is disallowed returns a deferral instead.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.platform.FileIO

/** Syncs the local database through the cloud as generations of delta and
 * base files. */
class DeltaSync(
    private val clock: Clock,
    private val tempDir: String,
    private val newId: () -> String,
    private val setPhase: (SyncPhase) -> Unit,
    private val legacy: LegacyCloudFile,
) {
    private companion object {
        /** Deletes a temporary database file together with its journal. */
        fun deleteDb(path: String) {
            // The journal file is removed alongside the database so no stray journal is left
            // beside a reused temporary path.
            FileIO.delete(path)
            FileIO.delete(path + "-journal")
        }
    }

    /** Temporary database files downloaded during one attempt, keyed by
     * cloud file name. */
    internal class Downloads(private val tempDir: String) {
        /**
         * Only grows within one Downloads, so each newPath call yields a distinct file: the first
         * is ks-in-0.db, the next ks-in-1.db.
         */
        private var counter = 0
        private val paths = mutableMapOf<String, String>()

        /**
         * Returns null for any name not yet passed to record.
         */
        fun pathFor(name: TransportFileName): String? = paths[name.fileName]

        /**
         * Only makes up a path; the file is tracked for deletion once record is called with it.
         */
        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")

        fun record(name: TransportFileName, path: String) {
            paths[name.fileName] = path
        }

        /**
         * The map is cleared after deleting, so a second call does nothing.
         */
        fun deleteAll() {
            paths.values.forEach { deleteDb(it) }
            paths.clear()
        }
    }

    /** Carries the absorbed pre-delta file from absorption to the finish
     * step. */
    private class LegacyHandoff {
        /**
         * Set only when absorption returns a Full result, and cleared when the finish step reads
         * it.
         */
        var absorbed: LegacyCloudFile.Absorbed? = null
    }

    /** The deltas and bases one attempt found in the cloud. */
    internal class Listing(
        val deltas: Map<TransportFileName, CloudFileEntry>,
        val bases: Map<TransportFileName, CloudFileEntry>,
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
}
