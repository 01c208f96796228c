package works.merc.keryx.app.ui.home

import kotlinx.coroutines.flow.Flow
import works.merc.keryx.app.platform.BackProgress

/**
 * Forwards predictive-back progress updates to the reader back controller.
 */
internal suspend fun handleBackProgress(
    controller: ReaderBackController,
    flow: Flow<BackProgress>,
) {
    // The whole flow goes to the controller; nothing is filtered here.
    controller.handle(flow)
}
