/*
 * Turns each app-menu command collected from a flow into a write to the feed list's Compose state
 * or a call to a selection helper. Add-folder and add-tag commands raise dialog flags. Rename and
 * unsubscribe pass the current selection state to helper functions. The new-folder and new-tag
 * commands store the selected feed's id. The class only writes the state holders it is given,
 * which the owning UI shares with other callbacks.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.flow.FlowCollector

import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.FeedListSelectionTarget
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.ui.menu.MenuCommand

/** Route app-menu commands to the feed list's dialogs and actions. */
internal class FeedListMenuCommandCollector(
  private val showAddFolderDelegate: MutableState<Boolean>,
  private val showAddTagDelegate: MutableState<Boolean>,
  private val vm: HomeViewModel,
  private val selectionTargetDelegate: State<FeedListSelectionTarget?>,
  private val selectedRowInstanceDelegate: State<FeedListRowSelection?>,
  private val inlineEditDelegate: MutableState<InlineEditTarget?>,
  private val confirmingUnsubscribeFeedDelegate: MutableState<Feeds?>,
  private val confirmingDeleteFolderDelegate: MutableState<Folders?>,
  private val confirmingDeleteTagDelegate: MutableState<Tags?>,
  private val creatingFolderForFeedIdDelegate: MutableState<String?>,
  private val creatingTagForFeedIdDelegate: MutableState<String?>,
) : FlowCollector<MenuCommand> {
  /**
   * Called once for each collected command. The when is used as a statement, so any branch results
   * are dropped, and commands not listed fall into the empty else branch.
   */
  override suspend fun emit(value: MenuCommand) {
    when (value) {
      MenuCommand.AddFolder -> showAddFolderDelegate.value = true
      MenuCommand.AddTag -> showAddTagDelegate.value = true
      MenuCommand.RenameFeed -> startInlineRenameForSelection(
        vm,
        selectionTargetDelegate,
        selectedRowInstanceDelegate,
        inlineEditDelegate,
      )
      // All three confirmation holders go to the helper alongside the selection, so this one
      // command passes along feed, folder and tag confirmation state.
      MenuCommand.UnsubscribeFeed -> openDeleteDialogForSelection(
        selectionTargetDelegate,
        confirmingUnsubscribeFeedDelegate,
        confirmingDeleteFolderDelegate,
        confirmingDeleteTagDelegate,
      )
      // selectedFeedId gives a nullable id. When it is null, ?.also skips the write, so the
      // creating-folder id keeps whatever value it had before.
      MenuCommand.NewFolderForSelectedFeed -> selectedFeedId(selectionTargetDelegate)?.also {
        creatingFolderForFeedIdDelegate.value = it
      }
      // The tag case works the same way: with no selected feed id, nothing is written.
      MenuCommand.NewTagForSelectedFeed -> selectedFeedId(selectionTargetDelegate)?.also {
        creatingTagForFeedIdDelegate.value = it
      }
      else -> {}
    }
  }

}
