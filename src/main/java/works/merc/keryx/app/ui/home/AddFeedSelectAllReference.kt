/*
 * Exposes AddFeedController.selectAllCandidates as a no-argument function value, forwarding each
 * invocation unchanged.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.presentation.home.AddFeedController

internal class AddFeedSelectAllReference(
    private val controller: AddFeedController,
) : () -> Unit {
    override fun invoke() = controller.selectAllCandidates()
}
