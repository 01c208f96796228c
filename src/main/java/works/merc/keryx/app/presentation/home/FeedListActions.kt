/*
 * Turns sidebar edits on tags, folders and feeds into repository writes handed to the caller's
 * launcher, trimming names and dropping blank ones before anything is launched. Only the two
 * deletes pass a completion. It asks the caller, through fallBackOnceHidden, to run a cleanup
 * later, and that cleanup resets the article filter, the selected row and the expansion state for
 * the removed facet. Row selection is shared through the injected MutableStateFlow. This class
 * writes it only to move a FeedInTag selection over to FeedInFolderGroup.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.MutableStateFlow
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.domain.FeedRepository
import works.merc.keryx.app.domain.FolderRepository
import works.merc.keryx.app.domain.IdRemap
import works.merc.keryx.app.domain.TagRepository

/**
 * Human facet manipulations on the feed tree: folder / tag CRUD, manual feed→tag assignment,
 * toggle-expanding a tag's folder rows, and moving/reordering feeds/folders. The folder/tag
 * expansion state lives on the injected [FeedListExpansion]; the actions only invoke
 * `toggle*`/`forget*` on it. Writes run through [launchWrite].
 *
 * Only the deletes of a hideable facet (folder/tag) carry a completion: once the facet is gone
 * (via [fallBackOnceHidden] and [IdRemap]) they may swap the filter back to [ArticleFilter.All].
 * The other mutations carry no UI follow-up and pass no completion.
 */
class FeedListActions(
    private val feedRepository: FeedRepository,
    private val tagRepository: TagRepository,
    private val folderRepository: FolderRepository,
    private val expansion: FeedListExpansion,
    private val selectedRowInstance: MutableStateFlow<FeedListRowSelection?>,
    private val currentFilter: () -> ArticleFilter?,
    private val selectFilter: (ArticleFilter) -> Unit,
    // Launches a write; the optional completion is used by the facet deletes for their
    // presentation-state fallback.
    private val launchWrite: ((suspend () -> Unit), (() -> Unit)?) -> Unit,
    // Shared by the hideable-facet deletes here (folder/tag): runs the fallback once the
    // deleted target is hidden.
    private val fallBackOnceHidden: (DeletedTarget, () -> Unit) -> Unit,
    // Resolves optimistic placeholder ids to their real ids.
    private val currentIdRemap: () -> IdRemap
) {
    /**
     * A false result from toggleTag is treated as a collapse and triggers the row fallback. A true
     * result leaves the selected row untouched.
     */
    fun toggleTagExpanded(tagId: String) {
        // Resolve a possibly optimistic tag id to its real id at the expansion boundary.
        val resolved = currentIdRemap().tag(tagId)
        // A collapse removes the tag's folder rows — which included any selected feed row
        // beneath them — so the row selection needs the same fallback the filter gets.
        if (!expansion.toggleTag(resolved)) fallBackFromTagRow(resolved)
    }

    fun createTag(name: String, color: String?, attachToFeedId: String? = null) {
        // Blank or whitespace-only names return before any write is launched, so nothing is
        // reported back. For example, "  " is ignored, while " News " is stored as "News".
        if (name.isBlank()) return
        val trimmedName = name.trim()
        launchWrite({
            // When a feed id is given, creating and attaching go through a single repository call
            // rather than two separately launched writes.
            if (attachToFeedId != null) {
                tagRepository.createTagAndAttach(trimmedName, color, attachToFeedId)
            } else {
                tagRepository.createTag(trimmedName, color)
            }
        }, null)
    }

    fun renameTag(id: String, name: String) {
        if (name.isBlank()) return
        val trimmedName = name.trim()
        // Applies the same blank-name guard as createTag. Unlike toggleTagExpanded, the id is
        // passed through without consulting the remap.
        launchWrite(suspend { tagRepository.renameTag(id, trimmedName) }, null)
    }

    fun setTagColor(id: String, color: String?) {
        // There is no guard here, so a null color is forwarded to the repository unchanged.
        launchWrite(suspend { tagRepository.setTagColor(id, color) }, null)
    }

    fun deleteTag(id: String) {
        // The filter / expansion fallbacks run only after the delete succeeded, and once the
        // tag is hidden, deferred via fallBackOnceHidden.
        launchWrite(suspend { tagRepository.deleteTag(id) }) {
            // The closure captures the id as it was requested. fallBackOnceHidden decides when,
            // and whether, it is invoked.
            fallBackOnceHidden(DeletedTarget.Tag(id)) { fallBackFromDeletedTag(id) }
        }
    }

    private fun fallBackFromDeletedTag(deletedId: String) {
        // [deletedId] is the id at the time the delete was requested and may be an optimistic
        // placeholder; resolve it through the remap at run time.
        val remapId = currentIdRemap().tag(deletedId)
        // Only fall back when we were actually filtering the tag being deleted — the deleted
        // tag may not be the current one.
        if (currentFilter() == ArticleFilter.Tag(remapId)) selectFilter(ArticleFilter.All)
        // Deleting a tag can take a selected FeedInTag row out (its folder rows go with the
        // tag) — reconcile the row selection like the filter fallback above.
        fallBackFromTagRow(remapId)
        // Runs after the filter and row checks, which also use remapId, so every cleanup step
        // targets the same resolved tag.
        expansion.forgetTag(remapId)
    }

    /**
     * A tag collapsed or deleted can carry the selected row: its tag-scoped folder rows leave
     * the sidebar. Fall back to [FeedListRowSelection.FeedInFolderGroup] so the selected feed
     * keeps its folder-group selection.
     */
    private fun fallBackFromTagRow(tagId: String) {
        // Only a FeedInTag selection for exactly this tag is replaced. For example, FeedInTag(feed
        // f1, tag t2) with tagId t2 becomes FeedInFolderGroup(f1). A FeedInTag under a different
        // tag, or any other selection type, is left as is.
        val current = selectedRowInstance.value
        if (current is FeedListRowSelection.FeedInTag && current.tagId == tagId) {
            selectedRowInstance.value =
                FeedListRowSelection.FeedInFolderGroup(current.feedId)
        }
    }

    fun setFeedTag(feedId: String, tagId: String, attached: Boolean) {
        // The attached flag and both ids go to the repository unchanged in one write, with no
        // completion.
        launchWrite(suspend { tagRepository.setFeedTag(feedId, tagId, attached) }, null)
    }

    fun createFolder(name: String, moveFeedId: String? = null) {
        if (name.isBlank()) return
        val trimmedName = name.trim()
        launchWrite({
            // A null moveFeedId means a plain create. Otherwise one combined call creates the
            // folder and moves the feed.
            if (moveFeedId == null) {
                folderRepository.createFolder(trimmedName)
            } else {
                folderRepository.createFolderAndMoveFeed(trimmedName, moveFeedId)
            }
        }, null)
    }

    fun updateFolder(id: String, name: String) {
        if (name.isBlank()) return
        val trimmedName = name.trim()
        // Renames through updateFolder, passing only the trimmed name.
        launchWrite(suspend { folderRepository.updateFolder(id, trimmedName) }, null)
    }

    fun deleteFolder(id: String) {
        // Filter / expansion fallbacks run only after the delete succeeded, and once the
        // folder is hidden, deferred via fallBackOnceHidden.
        launchWrite(suspend { folderRepository.deleteFolder(id) }) {
            // Mirrors deleteTag, but wraps the id in DeletedTarget.Folder so the hide check looks
            // at folders.
            fallBackOnceHidden(DeletedTarget.Folder(id)) { fallBackFromDeletedFolder(id) }
        }
    }

    private fun fallBackFromDeletedFolder(deletedId: String) {
        // [deletedId] may be an optimistic placeholder — resolve through the remap at run time,
        // as fallBackFromDeletedTag does.
        val remapId = currentIdRemap().folder(deletedId)
        // Fall back only when we were filtering the folder actually being deleted, then drop
        // the expansion toggles keyed on it.
        if (currentFilter() == ArticleFilter.Folder(remapId)) selectFilter(ArticleFilter.All)
        // Unlike the tag path, this cleanup does not touch the selected row. It only resets the
        // filter and the folder's expansion toggles.
        expansion.forgetFolder(remapId)
    }

    fun moveFeed(feedId: String, folderId: String?, targetFeedId: String?) {
        // Nullable folderId and targetFeedId are forwarded as they are. How a null destination or
        // anchor is handled is up to moveFeed.
        launchWrite(suspend { feedRepository.moveFeed(feedId, folderId, targetFeedId) }, null)
    }

    fun reorderFolders(draggedFolderId: String, targetFolderId: String?) {
        // A null targetFolderId is passed through unchanged to the repository.
        launchWrite(suspend { folderRepository.reorderFolders(draggedFolderId, targetFolderId) }, null)
    }

}
