/*
 * Starts one async coroutine per path entry in the caller's scope. Each coroutine returns null
 * when it is skipped, or its name paired with the Result. awaitAll keeps the list order, and the
 * results are then turned into a map.
 */
package works.merc.keryx.app.domain

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore

import works.merc.keryx.app.data.cloud.CloudStorage

// Fetch every listed delta from overlapping coroutines, bounded by the permits.
// The stop flag is the stop-on-failure break: a coroutine that sees an
// already-set flag fetches nothing, and one that fetches a failed download
// sets it, so everything past the first failure is skipped. Fetched names are
// returned with their outcome; skipped names are left out.
@Suppress("ReturnCount", "TooGenericExceptionCaught")
private suspend fun CoroutineScope.deltaSyncFetchAll(
    paths: Map<TransportFileName, String>,
    permits: Semaphore,
    stop: MutableStateFlow<Boolean>,
    mayStart: suspend () -> Boolean,
    sync: DeltaSync,
    storage: CloudStorage,
    listing: DeltaSync.Listing,
): Map<TransportFileName, Result<DeltaSync.Fetched>> =
    paths
        .map { (name, path) ->
            async {
                // Acquire sits outside the try, so the finally block only releases a permit that
                // was actually taken.
                permits.acquire()
                try {
                    when {
                        // The flag is read only after the permit is held, so a queued coroutine
                        // still sees a failure that happened while it waited.
                        stop.value || !mayStart() -> null
                        else -> {
                            val outcome =
                                try {
                                    Result.success(sync.downloadAndValidate(storage, name, listing, path) { })
                                } catch (e: Throwable) {
                                    // Cancellation is rethrown rather than wrapped, so cancelling
                                    // the scope still ends these coroutines.
                                    if (e is CancellationException) throw e
                                    Result.failure(e)
                                }
                            val fetched = outcome.getOrNull()
                            // A thrown error gives a null value here, so it sets the flag too.
                            // Only Valid and Gone leave the flag clear.
                            if (fetched !is DeltaSync.Fetched.Valid &&
                                fetched !is DeltaSync.Fetched.Gone
                            ) {
                                stop.value = true
                            }
                            name to outcome
                        }
                    }
                } finally {
                    permits.release()
                }
            }
        }.awaitAll()
        .filterNotNull()
        .toMap()
