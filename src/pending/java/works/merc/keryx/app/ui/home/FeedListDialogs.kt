/*
 * Shows the feed list's modal dialogs purely from state that the caller owns. Each flag or
 * nullable selection passed in opens one dialog, and the dialog closes itself by calling the
 * matching change callback with false or null. Confirming runs the HomeViewModel action first and
 * then clears that state, so the caller's state alone decides whether a dialog stays shown. Tag
 * and folder creation share a text-prompt shell whose validator returns a duplicate-name message,
 * checked against the current tags or folders. The conditions are independent, so more than one
 * dialog can be composed in the same pass.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.domain.displayTitle
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.presentation.home.TagFolderLabels
import works.merc.keryx.app.presentation.home.isDuplicateFolderName
import works.merc.keryx.app.presentation.home.isDuplicateTagName
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_delete
import works.merc.keryx.app.resources.home_add_folder
import works.merc.keryx.app.resources.home_add_tag
import works.merc.keryx.app.resources.home_delete_folder_confirm
import works.merc.keryx.app.resources.home_delete_folder_menu
import works.merc.keryx.app.resources.home_delete_tag_confirm
import works.merc.keryx.app.resources.home_delete_tag_menu
import works.merc.keryx.app.resources.home_folder_name_duplicate
import works.merc.keryx.app.resources.home_new_folder_hint
import works.merc.keryx.app.resources.home_new_tag_hint
import works.merc.keryx.app.resources.home_tag_name_duplicate
import works.merc.keryx.app.resources.home_unsubscribe_body
import works.merc.keryx.app.resources.home_unsubscribe_title
import works.merc.keryx.app.ui.common.KeryxConfirmDialog

/**
 * Every modal the feed list can raise — tag and folder creation with their duplicate
 * validators, and the delete / unsubscribe confirmations.
 *
 * The prompts validate against [tags] and [folders].
 */
@Composable
fun FeedListDialogs(
    vm: HomeViewModel,
    tags: List<Tags>,
    folders: List<Folders>,
    labels: TagFolderLabels,
    showAddTag: Boolean,
    onShowAddTagChange: (Boolean) -> Unit,
    confirmingDeleteTag: Tags?,
    onConfirmingDeleteTagChange: (Tags?) -> Unit,
    showAddFolder: Boolean,
    onShowAddFolderChange: (Boolean) -> Unit,
    confirmingDeleteFolder: Folders?,
    onConfirmingDeleteFolderChange: (Folders?) -> Unit,
    confirmingUnsubscribeFeed: Feeds?,
    onConfirmingUnsubscribeFeedChange: (Feeds?) -> Unit,
    creatingFolderForFeedId: String?,
    onCreatingFolderForFeedIdChange: (String?) -> Unit,
    creatingTagForFeedId: String?,
    onCreatingTagForFeedIdChange: (String?) -> Unit,
) {
    // The plain add-tag prompt only creates the tag. The per-feed variant below also assigns it to
    // a feed.
    if (showAddTag) {
        AddTagPrompt(
            tags = tags,
            onConfirm = { name, color -> vm.createTag(name, color); onShowAddTagChange(false) },
            onDismiss = { onShowAddTagChange(false) },
        )
    }

    // A non-null feed id both opens this prompt and is passed as assignToFeedId, so the new tag is
    // attached to that feed. Setting it back to null, on confirm or dismiss, closes the prompt.
    if (creatingTagForFeedId != null) {
        AddTagPrompt(
            tags = tags,
            onConfirm = { name, color -> vm.createTag(name, color, assignToFeedId = creatingTagForFeedId); onCreatingTagForFeedIdChange(null) },
            onDismiss = { onCreatingTagForFeedIdChange(null) },
        )
    }

    // The message names the tag by its label from labels, passed through nameWithOrdinal, rather
    // than by the raw name. The deletion is requested before the selection is cleared.
    confirmingDeleteTag?.let { tag ->
        KeryxConfirmDialog(
            title = stringResource(Res.string.home_delete_tag_menu),
            body = stringResource(Res.string.home_delete_tag_confirm, nameWithOrdinal(labels.tag(tag.id, tag.name))),
            confirmLabel = stringResource(Res.string.common_delete),
            onConfirm = {
                vm.deleteTag(tag.id)
                onConfirmingDeleteTagChange(null)
            },
            onDismiss = { onConfirmingDeleteTagChange(null) },
            destructive = true,
        )
    }

    if (showAddFolder) {
        AddFolderPrompt(
            folders = folders,
            onConfirm = { name -> vm.createFolder(name); onShowAddFolderChange(false) },
            onDismiss = { onShowAddFolderChange(false) },
        )
    }

    // Same pattern as the per-feed tag prompt: the feed id opens the prompt and becomes
    // assignToFeedId for the new folder.
    if (creatingFolderForFeedId != null) {
        AddFolderPrompt(
            folders = folders,
            onConfirm = { name -> vm.createFolder(name, assignToFeedId = creatingFolderForFeedId); onCreatingFolderForFeedIdChange(null) },
            onDismiss = { onCreatingFolderForFeedIdChange(null) },
        )
    }

    // Mirrors the tag deletion: the folder's label is taken from labels.folder, and
    // vm.deleteFolder runs before the selection is cleared.
    confirmingDeleteFolder?.let { folder ->
        KeryxConfirmDialog(
            title = stringResource(Res.string.home_delete_folder_menu),
            body = stringResource(Res.string.home_delete_folder_confirm, nameWithOrdinal(labels.folder(folder.id, folder.name))),
            confirmLabel = stringResource(Res.string.common_delete),
            onConfirm = {
                vm.deleteFolder(folder.id)
                onConfirmingDeleteFolderChange(null)
            },
            onDismiss = { onConfirmingDeleteFolderChange(null) },
            destructive = true,
        )
    }

    // The title carries the feed's displayTitle(), and the confirm button reuses the common delete
    // label.
    confirmingUnsubscribeFeed?.let { feed ->
        KeryxConfirmDialog(
            title = stringResource(Res.string.home_unsubscribe_title, feed.displayTitle()),
            body = stringResource(Res.string.home_unsubscribe_body),
            confirmLabel = stringResource(Res.string.common_delete),
            onConfirm = {
                vm.unsubscribeFeed(feed.id)
                onConfirmingUnsubscribeFeedChange(null)
            },
            onDismiss = { onConfirmingUnsubscribeFeedChange(null) },
            destructive = true,
        )
    }
}

// region Add prompts — shared text-prompt shell

@Composable
private fun AddTagPrompt(tags: List<Tags>, onConfirm: (name: String, color: String?) -> Unit, onDismiss: () -> Unit) {
    // Resolved here because stringResource is composable and cannot be called inside the validate
    // lambda. It is also a remember key, so the validator is rebuilt if the string changes.
    val duplicateMessage = stringResource(Res.string.home_tag_name_duplicate)
    // Starts as null and lives only while this prompt is composed, so a tag confirmed without
    // picking a colour is created with a null colour.
    var selectedColor by remember { mutableStateOf<String?>(null) }
    // The remembered validator returns the duplicate message when isDuplicateTagName is true and
    // null otherwise. onConfirm reads selectedColor at confirm time, pairing the typed name with
    // the latest pick.
    TextPromptDialog(
        title = stringResource(Res.string.home_add_tag),
        hint = stringResource(Res.string.home_new_tag_hint),
        validate = remember(tags, duplicateMessage) {
            { name -> duplicateMessage.takeIf { isDuplicateTagName(name, tags) } }
        },
        extra = { TagColorPicker(selected = selectedColor, onSelected = { selectedColor = it }) },
        onConfirm = { name -> onConfirm(name, selectedColor) },
        onDismiss = onDismiss,
    )
}

/**
 * Same shell as the tag prompt, but with no colour picker, and the caller's onConfirm is passed
 * through unchanged.
 */
@Composable
private fun AddFolderPrompt(folders: List<Folders>, onConfirm: (name: String) -> Unit, onDismiss: () -> Unit) {
    val duplicateMessage = stringResource(Res.string.home_folder_name_duplicate)
    // Keyed on folders so that a changed folder list rebuilds the duplicate check instead of
    // testing against a stale list.
    TextPromptDialog(
        title = stringResource(Res.string.home_add_folder),
        hint = stringResource(Res.string.home_new_folder_hint),
        validate = remember(folders, duplicateMessage) {
            { name -> duplicateMessage.takeIf { isDuplicateFolderName(name, folders) } }
        },
        onConfirm = onConfirm,
        onDismiss = onDismiss,
    )
}

// endregion
