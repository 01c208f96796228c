/*
 * Binds one feed link to a checkbox callback, so each change sends that link's URL and new state
 * onward.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.core.DiscoveredFeedLink

internal class CandidateToggleAction(
    private val onToggleCandidate: (String, Boolean) -> Unit,
    private val link: DiscoveredFeedLink,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) = onToggleCandidate(link.url, selected)
}
