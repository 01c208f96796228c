/*
 * Forwards each URL string it receives to AddFeedController.setUrl, so it can serve as a
 * text-change callback.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.presentation.home.AddFeedController

internal class AddFeedSetUrlReference(
    private val controller: AddFeedController,
) : (String) -> Unit {
    override fun invoke(url: String) = controller.setUrl(url)
}
