/*
 * Runs the given cloud connect flow in the caller's scope through awaitCancellableConnect and
 * returns the credentials Result it produces, or null when the connect was cancelled.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudCredentials
import works.merc.keryx.app.domain.CloudConnectFlow
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.domain.awaitCancellableConnect

/**
 * Thunk that runs [flow] with [request] in a cancellable manner,
 * recording the authorization [Job] and the cancel-button visibility flag.
 */
internal class ConnectFlowRunner(
  private val flow: CloudConnectFlow,
  private val request: CloudConnectRequest,
  private val controller: CloudSyncController,
) {
  /**
   * The two callbacks pass state back to the controller: the Job goes into authorizationJob and
   * the Boolean into _canCancelConnect, so the controller holds both outside this call.
   */
  suspend operator fun invoke(scope: CoroutineScope): Result<CloudCredentials>? =
    scope.awaitCancellableConnect(
      flow,
      request,
      { controller.authorizationJob = it },
      { controller._canCancelConnect.value = it },
    )
}
