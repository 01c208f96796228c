/*
 * Runs the app's hourly background refresh through WorkManager. scheduleFeedRefresh enqueues one
 * named periodic request that needs a connected network, and FeedRefreshWorker carries out each
 * run. A run exits early until setup is complete or while startupMaintenanceMutex is held.
 * Otherwise, holding that lock, it runs a refresh cycle, checks for an update when one is due, and
 * may rebuild the search index.
 */
package works.merc.keryx.app.background

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import org.koin.mp.KoinPlatform
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.core.errorOrNull
import works.merc.keryx.app.domain.RefreshCycleRunner
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.domain.SyncTrigger
import works.merc.keryx.app.domain.checkForUpdateAndNotify
import works.merc.keryx.app.domain.maybeRebuildFtsIndex
import works.merc.keryx.app.domain.shouldCheckForUpdate
import works.merc.keryx.app.startupMaintenanceMutex

private const val LOG_TAG = "FeedRefreshWorker"

/** The unique name of the periodic background refresh. */
private const val FEED_REFRESH_WORK_NAME = "feed_refresh"

/**
 * Schedules the periodic background refresh (hourly, on any network) unless it is scheduled
 * already; called at the app's start.
 */
fun scheduleFeedRefresh(context: Context) {
    val request = PeriodicWorkRequestBuilder<FeedRefreshWorker>(1, TimeUnit.HOURS)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    // With KEEP, calling this on every start leaves an existing schedule under this name
    // untouched, so its hourly timing is not reset.
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(FEED_REFRESH_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
}

class FeedRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val koin = KoinPlatform.getKoin()
        val settingsRepository: SettingsRepository = koin.get()

        // Success only ends this run; the periodic request still fires next hour.
        if (!settingsRepository.isSetupComplete()) return Result.success()

        // Skip this run if startup maintenance is already holding the lock.
        if (!startupMaintenanceMutex.tryLock()) return Result.success()

        // The finally unlock matches the tryLock that just succeeded, so the early returns above
        // must stay outside this try.
        try {
            val refreshCycleRunner: RefreshCycleRunner = koin.get()
            val refreshResult = refreshCycleRunner.run(trigger = SyncTrigger.AUTOMATIC)
            // A null result gives false, so only a CloudStorageException result leads to a retry.
            val hadCloudFailure = refreshResult?.errorOrNull is CloudStorageException

            val settings = settingsRepository.getLocalSettings()
            if (shouldCheckForUpdate(
                    nowMillis = SystemClock.nowMillis(),
                    lastCheckMillis = settings.lastUpdateCheckAt,
                    intervalHours = settings.updateCheckIntervalHours,
                )
            ) {
                checkForUpdateAndNotify(koin)
            }
            maybeRebuildFtsIndex(koin)

            // The retry comes after the update check and index step have already run.
            return if (hadCloudFailure) Result.retry() else Result.success()
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the worker instead of becoming a retry below.
            throw e
        } catch (e: Exception) {
            Log.error(LOG_TAG, "Background feed refresh failed", e)
            return Result.retry()
        } finally {
            startupMaintenanceMutex.unlock()
        }
    }
}
