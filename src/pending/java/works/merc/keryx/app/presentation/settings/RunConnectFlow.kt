package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.CoroutineScope

import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.OAuthTokens
import works.merc.keryx.app.domain.CloudConnectFlow
import works.merc.keryx.app.domain.awaitCancellableConnect

/** Runs a connect round, keeping its authorization job and whether it can be cancelled on the controller. */
internal suspend fun CloudSyncController.runConnectFlowResult(scope: CoroutineScope, flow: CloudConnectFlow): Result<OAuthTokens> =
    awaitCancellableConnect(scope, flow, { job -> authorizationJob = job }, { cancellable -> _canCancelConnect.value = cancellable })
