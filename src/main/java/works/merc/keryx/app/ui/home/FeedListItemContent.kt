/*
 * Builds one feed row shown under a tag in the home feed list and connects it to FeedRow. The row
 * reads the shared state holders passed in by the caller, such as unread counts, the current
 * selection, the filter, tags and folders. It writes back only to the mutable holders: the inline
 * edit target, the feed awaiting unsubscribe confirmation, and the feed ids waiting for a new
 * folder or tag. Its callbacks are remembered with keys for what they capture, so FeedRow keeps
 * the same lambdas until those inputs change. Selection and inline editing identify the row by
 * feed id together with tag id, so one feed listed under two tags is handled as two rows.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.domain.FeedFetchProblem
import works.merc.keryx.app.presentation.home.DropBoundary
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.HomeViewModel

/**
 * Content of one feed row listed under [tag].
 */
@Suppress("LongMethod", "LongParameterList")
@Composable
internal fun LazyItemScope.FeedListItemContent(
    items: List<Feeds>,
    index: Int,
    tag: Tags,
    focused: Boolean,
    vm: HomeViewModel,
    onActivated: () -> Unit,
    onSelectionAdvance: () -> Unit,
    copyUrl: (String) -> Unit,
    tagLabels: Map<String, String>,
    folderLabels: Map<String, String>,
    refreshing: Boolean,
    fetchProblem: FeedFetchProblem?,
    unreadByFeedDelegate: State<Map<String, Long>>,
    selectedRowInstanceDelegate: State<FeedListRowSelection?>,
    filterDelegate: State<ArticleFilter>,
    inlineEditDelegate: MutableState<InlineEditTarget?>,
    tagsDelegate: State<List<Tags>>,
    feedTagMapDelegate: State<Map<String, Set<String>>>,
    foldersDelegate: State<List<Folders>>,
    confirmingUnsubscribeFeedDelegate: MutableState<Feeds?>,
    creatingFolderForFeedIdDelegate: MutableState<String?>,
    creatingTagForFeedIdDelegate: MutableState<String?>,
) {
    // index must lie within items, or this lookup throws.
    val feed = items[index]
    val instance =
        FeedListRowSelection.FeedInTag(
            feed.id,
            tag.id,
        )
    val unreadByFeed by unreadByFeedDelegate
    // A feed with no entry in the unread map shows a count of zero.
    val unreadCount = unreadByFeed[feed.id] ?: 0L
    val selectedRowInstance by selectedRowInstanceDelegate
    val filter by filterDelegate
    val tone =
        feedListPaneToneFor(
            selectedRowInstance = selectedRowInstance,
            filter = filter,
            instance = instance,
        )

    // Remembered so the row keeps one state object across recompositions; nothing here writes to
    // it, so it stays null: rows under a tag take no drops.
    val rowState: State<DropBoundary?> = remember { mutableStateOf<DropBoundary?>(null) }

    // A click runs SelectFeedFilterAction with both onActivated and onSelectionAdvance, unlike the
    // onSelect handler passed to FeedRow below.
    val onActivate: () -> Unit =
        remember(vm, onActivated, onSelectionAdvance, feed, instance) {
            SelectFeedFilterAction(
                feed = feed,
                selection = instance,
                vm = vm,
                onActivated = onActivated,
                onSelectionAdvance = onSelectionAdvance,
            )
        }

    // Inline rename of this feed inside this tag.
    var inlineEdit by inlineEditDelegate
    val onStartInlineEdit: () -> Unit =
        remember(feed, tag) {
            { inlineEdit = InlineEditTarget.Feed(feed.id, tag.id) }
        }
    // The check compares, by equals, against a new target built from both feed and tag. So when
    // the feed appears under several tags, only the row under this tag enters edit mode.
    val isEditing = inlineEdit == InlineEditTarget.Feed(feed.id, tag.id)
    val onCommitInlineEdit: (String) -> Unit =
        remember(vm, feed) {
            { newValue: String ->
                vm.renameFeed(feed.id, newValue)
                // Clearing the shared target after the rename request closes the editor. The next
                // composition then sees isEditing as false.
                inlineEdit = null
            }
        }
    // Cancel clears the shared target no matter which row set it. Only one inline edit exists at a
    // time across all rows that share this state.
    val onCancelInlineEdit: () -> Unit = remember { { inlineEdit = null } }

    val onRefresh: () -> Unit = remember(vm, feed) { RefreshFeedAction(vm, feed) }

    // All tags, plus the tags this feed already has.
    val allTags by tagsDelegate
    val feedTagMap by feedTagMapDelegate
    // A feed missing from the map shows no attached tags.
    val feedTags = feedTagMap[feed.id] ?: emptySet()
    val onToggleFeedTag: (String, Boolean) -> Unit =
        remember(vm, feed) {
            { tagId: String, checked: Boolean -> vm.setFeedTag(feed.id, tagId, checked) }
        }

    // Reads .value directly instead of using a delegate, and gets the same recomposition tracking.
    val allFolders = foldersDelegate.value
    val onMoveToFolder: (String?) -> Unit =
        remember(vm, feed) {
            { folderId: String? -> vm.moveFeedToFolder(feed.id, folderId) }
        }

    // Stores the feed in the shared confirmation state instead of calling the view model.
    // Unsubscribing then waits on whatever reads that state.
    val onConfirmUnsubscribe: () -> Unit =
        remember(feed) {
            ConfirmUnsubscribeAction(
                feed = feed,
                confirmingUnsubscribeFeed = confirmingUnsubscribeFeedDelegate,
            )
        }
    val onCopyUrl: () -> Unit = remember(copyUrl, feed) { CopyFeedUrlAction(copyUrl, feed) }
    val onCopySiteUrl: () -> Unit = remember(feed, copyUrl) { CopySiteUrlAction(feed, copyUrl) }
    val onOpenSite: () -> Unit = remember(feed) { OpenFeedSiteInBrowser(feed) }
    // Sets the shared id to this feed's id, which marks this feed as the one to receive a newly
    // created folder.
    val onCreateFolderForFeed: () -> Unit =
        remember(feed) {
            SetCreatingFolderForFeed(
                feed = feed,
                creatingFolderForFeedIdDelegate = creatingFolderForFeedIdDelegate,
            )
        }
    val onCreateTagForFeed: () -> Unit =
        remember(feed) {
            SetCreatingTagForFeed(
                feed = feed,
                creatingTagForFeedIdDelegate = creatingTagForFeedIdDelegate,
            )
        }

    // The row is indented, has no folder and no next feed id, and gets the boundary state that is
    // never set. The onSelect handler passes an empty advance lambda, so selecting through it does
    // not move the selection onward the way a click does.
    FeedRow(
        feed = feed,
        count = unreadCount,
        selectionTone = tone,
        focused = focused,
        indented = true,
        nextFeedId = null,
        folderId = null,
        activeBoundaryState = rowState,
        onClick = onActivate,
        onRename = onStartInlineEdit,
        editingName = isEditing,
        onRenameCommit = onCommitInlineEdit,
        onRenameCancel = onCancelInlineEdit,
        onRefresh = onRefresh,
        tags = allTags,
        attachedTagIds = feedTags,
        onToggleFeedTag = onToggleFeedTag,
        folders = allFolders,
        onMoveFeedToFolder = onMoveToFolder,
        onUnsubscribe = onConfirmUnsubscribe,
        onCopyFeedUrl = onCopyUrl,
        onCopySiteUrl = onCopySiteUrl,
        onOpenSite = onOpenSite,
        tagLabels = tagLabels,
        folderLabels = folderLabels,
        onCreateNewFolderForFeed = onCreateFolderForFeed,
        onCreateNewTagForFeed = onCreateTagForFeed,
        refreshing = refreshing,
        fetchProblem = fetchProblem,
        onSelect = remember(vm, onActivated, feed, instance) { SelectFeedFilterAction(feed, instance, vm, onActivated) {} },
    )
}
