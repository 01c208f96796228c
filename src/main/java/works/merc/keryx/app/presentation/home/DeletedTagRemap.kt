/*
 * Adapts IdRemap.tag to a plain String-to-String function, forwarding each id and returning its
 * remapped result.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.IdRemap

/**
 * Bound reference to [IdRemap.tag], used by the deleted-tag fallback.
 */
internal class DeletedTagRemap(private val remap: IdRemap) : (String) -> String {
    override fun invoke(id: String): String = remap.tag(id)
}
