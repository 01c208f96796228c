/*
 * Suspending contract that connects a cloud account, yielding credentials wrapped in Result.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudCredentials

public interface CloudConnectFlow {
    public suspend fun connect(request: CloudConnectRequest = CloudConnectRequest.NONE): Result<CloudCredentials>
}
