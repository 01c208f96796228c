package works.merc.keryx.app.background

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.koin.mp.KoinPlatform
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.errorOrNull
import works.merc.keryx.app.domain.SyncRepository
import works.merc.keryx.app.domain.SyncTrigger

/**
 * The sync that [startDeferredSyncHandoff] hands to WorkManager while sync waits for a network
 * that allows it: runs once that network is there, and again while the sync is still deferred or
 * the cloud failed.
 */
class DeferredSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val syncRepository: SyncRepository = KoinPlatform.getKoin().get()
        val result = syncRepository.sync(SyncTrigger.AUTOMATIC)
        val retry = result.errorOrNull is CloudStorageException || syncRepository.syncDeferredForNetwork.value
        return if (retry) Result.retry() else Result.success()
    }
}
