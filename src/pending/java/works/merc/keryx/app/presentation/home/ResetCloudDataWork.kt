/*
 * Performs the reset as a suspending call, and repository failures propagate to the caller.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.Result

/** Resets the cloud data through the view model's sync repository. */
suspend fun resetCloudDataWork(model: HomeViewModel): Result<Unit> =
    model.syncRepository.resetCloudData()
