/*
 * Runs local write commands one after another: enqueue counts a pending write and sends an Entry,
 * and the consumer started in init takes each entry, runs and awaits its write in a separate job,
 * launches the matching follow-up, then ends the pending write. Each begin is paired with exactly
 * one end, in the consumer, in the channel's drop hook, or in enqueue when the send is refused.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import works.merc.keryx.app.domain.LocalWriteFailureReporter
import works.merc.keryx.app.domain.PendingLocalWrites

/**
 * Unbounded, order-preserving queue that runs write commands one at a time on
 * [scope] via a single consumer coroutine, rather than launching each one independently.
 *
 * Each write runs through [LocalWriteFailureReporter.runLocalWrite]. Its result picks the
 * follow-up: `afterWrite` when the write succeeded, `onFailure` otherwise. A cancelled write
 * runs neither.
 *
 * When [pendingLocalWrites] is given, every enqueued command holds one pending write from
 * [enqueue] until the consumer is done with it, or until it is dropped with the channel.
 */
class SerialWriteQueue(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val localWriteFailureReporter: LocalWriteFailureReporter,
    private val pendingLocalWrites: PendingLocalWrites? = null,
) {
    /**
     * One queued command with its optional follow-ups, built only in enqueue.
     */
    private class Entry(
        val write: suspend () -> Unit,
        val afterWrite: (() -> Unit)?,
        val onFailure: (() -> Unit)?,
    )

    /**
     * Unbounded and order-preserving, so `trySend` fails only once the channel has been
     * closed or cancelled.
     */
    private val entries = Channel<Entry>(capacity = Channel.UNLIMITED, onUndeliveredElement = {
        // An entry dropped with the channel still ends its pending write.
        pendingLocalWrites?.end()
    })

    init {
        // Consume every command in FIFO order. Each write runs in its own job, which is joined
        // before the next entry is taken.
        scope.launch(dispatcher) {
            for (entry in entries) {
                // join throws if the consumer itself is cancelled, and the finally block still
                // ends the pending write for the entry already taken.
                try {
                    // Written by the job and read only after join, once the job has completed.
                    var succeeded = false
                    val job = scope.launch(dispatcher) {
                        succeeded = localWriteFailureReporter.runLocalWrite(entry.write)
                    }
                    // Waiting here keeps the next write from starting until this one has finished,
                    // which is what gives the serial order.
                    job.join()
                    // A cancelled write runs neither follow-up.
                    if (!job.isCancelled) {
                        // Reached only when the job was neither cancelled nor failed, since a
                        // failed job also reports isCancelled; for example, a successful write
                        // with afterWrite null picks null and launches nothing.
                        val phase = if (succeeded) entry.afterWrite else entry.onFailure
                        // launch returns at once, so the consumer moves on to the next entry
                        // without waiting for the follow-up.
                        if (phase != null) {
                            // The follow-up runs in its own coroutine on the owner's scope.
                            scope.launch { phase() }
                        }
                    }
                } finally {
                    pendingLocalWrites?.end()
                }
            }
        }.invokeOnCompletion {
            // Once the consumer is gone, cancel the channel so undelivered entries end their
            // pending writes.
            entries.cancel()
        }
    }

    /**
     * Enqueue [write] for serialized execution. FIFO relative to every prior enqueue.
     */
    fun enqueue(write: suspend () -> Unit) = enqueue(write, afterWrite = null, onFailure = null)

    /** Enqueue [write] for serialized execution, running [afterWrite] only if `write` succeeded. */
    fun enqueue(write: suspend () -> Unit, afterWrite: (() -> Unit)?) =
        enqueue(write, afterWrite = afterWrite, onFailure = null)

    /**
     * Enqueue [write], running [afterWrite] if it succeeded or [onFailure] if it failed. Its pending
     * write ends once the write has run and the chosen follow-up has been launched.
     */
    fun enqueue(write: suspend () -> Unit, afterWrite: (() -> Unit)?, onFailure: (() -> Unit)?) {
        // begin comes before trySend so the consumer can never end this write before it has been
        // counted.
        pendingLocalWrites?.begin()
        // An entry the channel refuses never reaches the consumer, so end its pending write here.
        if (entries.trySend(Entry(write, afterWrite, onFailure)).isFailure) pendingLocalWrites?.end()
    }
}
