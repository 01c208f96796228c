/*
 * Suspending contract that connects a cloud account, yielding credentials wrapped in Result.
 * awaitCancellableConnect starts a connect in a child coroutine and hands its job and a
 * can-cancel flag to the caller while it runs. Both are cleared once it ends, whether it
 * succeeds, fails or is cancelled.
 */
package works.merc.keryx.app.domain

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async

import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudCredentials

public interface CloudConnectFlow {
    public suspend fun connect(request: CloudConnectRequest = CloudConnectRequest.NONE): Result<CloudCredentials>
}

/**
 * Runs [flow] in a child job the caller can cancel through [onJobChange]; returns null when the connect is cancelled.
 */
suspend fun CoroutineScope.awaitCancellableConnect(
    flow: CloudConnectFlow,
    request: CloudConnectRequest = CloudConnectRequest.NONE,
    onJobChange: (Job?) -> Unit,
    onCanCancelChange: (Boolean) -> Unit,
): Result<CloudCredentials>? {
    val job = async { flow.connect(request) }
    onJobChange(job)
    onCanCancelChange(true)
    return try {
        job.await()
    } catch (e: CancellationException) {
        // Cancelling the handed-out job ends up here, so the caller gets null instead of an
        // exception.
        null
    } finally {
        onJobChange(null)
        onCanCancelChange(false)
    }
}
