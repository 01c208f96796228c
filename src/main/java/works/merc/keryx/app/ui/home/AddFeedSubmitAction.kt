/*
 * Runs the controller's suspending submit and calls onSubscribed only when submit returns true.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.presentation.home.AddFeedController

internal class AddFeedSubmitAction(
    private val controller: AddFeedController,
    private val onSubscribed: () -> Unit,
) {
    suspend operator fun invoke() {
        if (controller.submit()) onSubscribed()
    }
}
