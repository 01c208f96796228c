/*
 * Keeps an IdRemap in memory and republishes it from a loader. Construction starts one coroutine
 * on the given dispatcher, which runs publishFromDb and then sets loaded to true. Readers observe
 * current and can suspend in awaitLoaded until that first attempt has ended. Later reloads go
 * through publishFromDb, which the mutex serializes with the initial load.
 */
package works.merc.keryx.app.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.data.local.db.KeryxDatabase

/**
 * Holds the published id re-keys as [current]. [loaded] turns true once the initial load
 * has finished, whether or not it succeeded.
 */
class IdRemaps(
    private val load: () -> IdRemap,
    dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
) {
    /**
     * Holds IdRemap.EMPTY until a load publishes, so early readers see no re-keys rather than
     * null.
     */
    private val _current = MutableStateFlow(IdRemap.EMPTY)
    val current: StateFlow<IdRemap> = _current.asStateFlow()

    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val publishLock = Mutex()

    init {
        // SupervisorJob keeps this scope from being torn down by any other job's failure.
        CoroutineScope(SupervisorJob() + dispatcher).launch {
            try {
                publishFromDb()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not logged as a load failure.
                throw e
            } catch (
                @Suppress("TooGenericExceptionCaught") e: Throwable,
            ) {
                // A failed load is only logged; [loaded] is still set below so that
                // callers of [awaitLoaded] don't wait forever.
                Log.error(TAG, "Failed to load the id re-keys", e)
            }
            // Set after publishFromDb returns, so on success current already holds the loaded map
            // when loaded turns true.
            _loaded.value = true
        }
    }

    /**
     * @param db the database the id re-keys are loaded from
     */
    constructor(
        db: KeryxDatabase,
        dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
    ) : this(
        load = { loadIdRemap(db) },
        dispatcher = dispatcher,
    )

    /**
     * Suspends until [loaded] is true.
     */
    suspend fun awaitLoaded() {
        // Returns at once if loaded is already true; otherwise resumes on the first true emission.
        _loaded.first { it }
    }

    /**
     * Reloads the [IdRemap] and replaces [current].
     *
     * Serialized by [publishLock] so that concurrent reloads publish one at a time.
     */
    suspend fun publishFromDb() {
        publishLock.withLock {
            // load runs in the caller's coroutine context while the lock is held, so a slow query
            // delays every other reload.
            _current.value = load()
        }
    }

    @Suppress("MissingKDocFunction")
    private companion object {
        const val TAG = "IdRemaps"
    }
}
