/*
 * Keeps a single WorkManager job in step with whether sync is deferred for lack of a suitable
 * network, together with the effective metered sync mode. When sync is deferred, it enqueues the
 * job and then makes any pending job's network constraint match the mode. When deferral ends, it
 * cancels the job; otherwise it only realigns pending jobs. A local flag remembers the previous
 * deferred value, so cancellation happens only on a change from true to false.
 */
package works.merc.keryx.app.background

import androidx.concurrent.futures.await
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.domain.NetworkUsagePolicy
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.platform.AndroidAppContext
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

/**
 * Observes the deferred-for-network flag emitted by [SyncRepository] together with the effective
 * metered sync mode, and hands deferred sync off to WorkManager.
 */
@OptIn(KoinInternalApi::class)
public fun startDeferredSyncHandoff(koin: Koin) {
    val workManager = WorkManager.getInstance(AndroidAppContext.application)
    // This state is read and written only inside the sequential onEach collector.
    var deferredOnPreviousObservation = false
    val settingsRepository = koin.scopeRegistry.rootScope.get<SettingsRepository>()
    val meteredSyncMode = settingsRepository.localSettings.map { settings ->
        settings.effectiveMeteredSyncMode
    }

    val syncRepository = koin.scopeRegistry.rootScope.get<SyncRepository>()
    // distinctUntilChanged drops repeats of the same (deferred, mode) pair, so WorkManager is
    // touched only on a real change.
    combine(syncRepository.syncDeferredForNetwork, meteredSyncMode) { deferred, mode ->
        deferred to mode
    }.distinctUntilChanged()
        .onEach { (deferred, mode) ->
            try {
                val unmeteredOnly = NetworkUsagePolicy.deferredSyncNeedsUnmeteredNetwork(mode)
                if (deferred) {
                    // KEEP leaves a job that is already queued untouched, so its constraint may
                    // not match the mode; the realignment that follows corrects that.
                    workManager.enqueueUniqueWork(
                        DEFERRED_SYNC_WORK_NAME,
                        ExistingWorkPolicy.KEEP,
                        deferredSyncRequest(unmeteredOnly = unmeteredOnly),
                    ).result.await()
                    alignPendingJobs(workManager, unmeteredOnly)
                } else if (deferredOnPreviousObservation) {
                    workManager.cancelUniqueWork(DEFERRED_SYNC_WORK_NAME).result.await()
                } else {
                    // Not deferred before: keep any pending job's network constraint in line with the mode.
                    alignPendingJobs(workManager, unmeteredOnly)
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the scope stops collection instead of being logged
                // as a failure.
                throw error
            } catch (error: Exception) {
                Log.warn(LOG_TAG, "Deferred sync handoff failed", error)
            } finally {
                // Set in finally, so the previous value advances even when the WorkManager call
                // fails.
                deferredOnPreviousObservation = deferred
            }
        }
        .launchIn(koin.scopeRegistry.rootScope.get<CoroutineScope>())
}

private fun deferredSyncRequest(unmeteredOnly: Boolean, id: UUID? = null): OneTimeWorkRequest {
    val builder = OneTimeWorkRequestBuilder<DeferredSyncWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(
            if (unmeteredOnly) NetworkType.UNMETERED else NetworkType.CONNECTED,
        ).build())
    // Reusing an existing job's id is what lets updateWork change that job in place.
    if (id != null) builder.setId(id)
    return builder.build()
}

private suspend fun alignPendingJobs(workManager: WorkManager, unmeteredOnly: Boolean) {
    workManager.getWorkInfosForUniqueWorkFlow(DEFERRED_SYNC_WORK_NAME).first().forEach { job ->
        if (!job.state.isFinished) {
            // Any other required network type, such as CONNECTED, counts as not unmetered-only.
            val jobUnmeteredOnly = job.constraints.requiredNetworkType == NetworkType.UNMETERED
            if (NetworkUsagePolicy.deferredSyncJobNeedsUpdate(
                    jobUnmeteredOnly,
                    unmeteredOnly,
                )
            ) {
                val future = workManager.updateWork(deferredSyncRequest(unmeteredOnly, job.id))
                // Future.get blocks, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    future.get()
                }
            }
        }
    }
}

/**
 * The same unique name ties together enqueue, cancel and job lookup.
 */
private const val DEFERRED_SYNC_WORK_NAME = "deferred_sync"
private const val LOG_TAG = "DeferredSync"
