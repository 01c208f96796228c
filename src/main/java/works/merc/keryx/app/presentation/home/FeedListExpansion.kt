package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import works.merc.keryx.app.domain.IdRemap

/**
 * Which folders of the feed list are collapsed and which tags are expanded (folders start
 * expanded, tags collapsed). Ids follow [IdRemap]s through [remap].
 */
class FeedListExpansion {
    private val _collapsedFolderIds = MutableStateFlow<Set<String>>(emptySet())
    val collapsedFolderIds: StateFlow<Set<String>> = _collapsedFolderIds.asStateFlow()

    private val _expandedTagIds = MutableStateFlow<Set<String>>(emptySet())
    val expandedTagIds: StateFlow<Set<String>> = _expandedTagIds.asStateFlow()

    /** Collapses an expanded folder or expands a collapsed one; true when it is now expanded. */
    fun toggleFolder(folderId: String): Boolean = toggle(_collapsedFolderIds, folderId).not()

    /** Expands a collapsed tag or collapses an expanded one; true when it is now expanded. */
    fun toggleTag(tagId: String): Boolean = toggle(_expandedTagIds, tagId)

    fun forgetFolder(folderId: String) = _collapsedFolderIds.update { it - folderId }

    fun forgetTag(tagId: String) = _expandedTagIds.update { it - tagId }

    fun remap(remap: IdRemap) {
        _collapsedFolderIds.update { ids -> remap.folders(ids).takeIf { it != ids } ?: ids }
        _expandedTagIds.update { ids -> remap.tags(ids).takeIf { it != ids } ?: ids }
    }

    /** Adds [id] when absent, removes it when present; true when it was added. */
    private fun toggle(ids: MutableStateFlow<Set<String>>, id: String): Boolean {
        var added = false
        ids.update { current -> (id !in current).also { added = it }.let { if (it) current + id else current - id } }
        return added
    }
}
