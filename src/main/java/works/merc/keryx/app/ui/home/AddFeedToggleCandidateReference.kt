/*
 * Passes a candidate URL and selected flag straight to AddFeedController.toggleCandidate as a
 * function value.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.presentation.home.AddFeedController

internal class AddFeedToggleCandidateReference(
    private val controller: AddFeedController,
) : (String, Boolean) -> Unit {
    override fun invoke(url: String, selected: Boolean) = controller.toggleCandidate(url, selected)
}
