/*
 * Models the result of previewing a feed to add: one resolved feed with its title and article
 * count, several discovered candidates, or a failure carrying its exception.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.DiscoveredFeedLink
import works.merc.keryx.app.core.KeryxException

sealed interface AddFeedPreview {
    data class Single(
        val resolvedUrl: String,
        val title: String,
        val articleCount: Int,
    ) : AddFeedPreview

    data class Multiple(
        val candidates: List<DiscoveredFeedLink>,
    ) : AddFeedPreview

    data class Failed(val exception: KeryxException) : AddFeedPreview
}
