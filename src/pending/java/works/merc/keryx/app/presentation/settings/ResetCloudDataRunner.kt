/*
 * Exposes cloud data reset as a suspending call that takes a CoroutineScope, the same shape as
 * ConnectFlowRunner, and returns the repository's Result unchanged.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.CoroutineScope
import works.merc.keryx.app.core.Result

/**
 * Thunk that delegates to the controller's sync repository to reset the cloud data.
 */
internal class ResetCloudDataRunner(private val controller: CloudSyncController) {
  suspend operator fun invoke(scope: CoroutineScope): Result<Unit> =
    controller.syncRepository.resetCloudData()
}
