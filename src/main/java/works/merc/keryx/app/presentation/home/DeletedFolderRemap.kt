/*
 * Adapts IdRemap.folder to a plain String-to-String function, forwarding each id and returning the
 * remapped folder id.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.IdRemap

/**
 * Bound reference to [IdRemap.folder], used by the deleted-folder fallback.
 */
internal class DeletedFolderRemap(private val remap: IdRemap) : (String) -> String {
    override fun invoke(id: String): String = remap.folder(id)
}
