/*
 * Adapts IdRemap.feed to a plain String-to-String function, forwarding each id and returning its
 * remapped result.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.IdRemap

/**
 * Bound reference to [IdRemap.feed], used by the deleted-feed fallback.
 */
internal class DeletedFeedRemap(private val remap: IdRemap) : (String) -> String {
    override fun invoke(id: String): String = remap.feed(id)
}
