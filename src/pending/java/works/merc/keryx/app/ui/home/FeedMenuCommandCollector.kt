/*
 * Turns menu commands from a flow into changes on the home screen's state holders. Some commands
 * set dialog flags to true, others hand the current selection to the rename or delete-confirmation
 * helpers, and two record the selected feed's id so a folder or tag can be created for it. Any
 * command not listed is ignored, and the two feed-specific commands do nothing when no feed id is
 * found. The collector only ever sets flags to true or stores ids; it never clears any holder.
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

/**
 * Keeps no state of its own: every constructor value is a reference to a state holder or to the
 * view model, and emit writes through those references, so each change lands wherever the holders
 * are read.
 */
private class FeedMenuCommandCollector(
  private val showAddFolder: MutableState<Boolean>,

  private val showAddTag: MutableState<Boolean>,

  private val vm: HomeViewModel,

  private val selectionTarget: State<FeedListSelectionTarget?>,

  private val selectedRowInstance: State<FeedListRowSelection?>,

  private val inlineEdit: InlineEditState,

  private val confirmingUnsubscribeFeed: MutableState<Feeds?>,

  private val confirmingDeleteFolder: MutableState<Folders?>,

  private val confirmingDeleteTag: MutableState<Tags?>,

  private val creatingFolderForFeedId: MutableState<String?>,

  private val creatingTagForFeedId: MutableState<String?>,
) : FlowCollector<MenuCommand> {
  /**
   * Flow collection calls this once per command, in emission order, and the next command is not
   * handled until this call returns.
   */
  override suspend fun emit(value: MenuCommand): Unit {
                                                                                                      when (value) {
                                                                                                        // AddFolder and AddTag only ever set their flags to
                                                                                                        // true; a repeated command leaves the flag true, so
                                                                                                        // closing a dialog takes a write from somewhere
                                                                                                        // else.
                                                                                                        MenuCommand.AddFolder -> showAddFolder.value = true
                                                                                                        MenuCommand.AddTag -> showAddTag.value = true
                                                                                                        // Rename gets the view model, both the selection
                                                                                                        // target and the selected row instance, and the
                                                                                                        // inline edit state; what happens with an empty
                                                                                                        // selection is decided by the helper.
                                                                                                        MenuCommand.RenameFeed -> startInlineRenameForSelection(
                                                                                                          vm = vm,
                                                                                                          selectionTarget = selectionTarget,
                                                                                                          selectedRowInstance = selectedRowInstance,
                                                                                                          inlineEdit = inlineEdit
                                                                                                        )
                                                                                                        // Although the command is named for feeds, the
                                                                                                        // helper receives the folder and tag confirmation
                                                                                                        // holders as well, and only the selection target,
                                                                                                        // not the row instance.
                                                                                                        MenuCommand.UnsubscribeFeed -> openDeleteDialogForSelection(
                                                                                                          selectionTarget = selectionTarget,
                                                                                                          confirmingUnsubscribeFeed = confirmingUnsubscribeFeed,
                                                                                                          confirmingDeleteFolder = confirmingDeleteFolder,
                                                                                                          confirmingDeleteTag = confirmingDeleteTag
                                                                                                        )
                                                                                                        MenuCommand.NewFolderForSelectedFeed -> {
                                                                                                          // When selectedFeedId returns null, the command is
                                                                                                          // dropped and creatingFolderForFeedId keeps whatever
                                                                                                          // value it had.
                                                                                                          val feedId = selectedFeedId(selectionTarget)
                                                                                                          if (feedId != null) {
                                                                                                            // The holder stores the feed id rather than a flag,
                                                                                                            // so the request keeps track of which feed the new
                                                                                                            // folder is for.
                                                                                                            creatingFolderForFeedId.value = feedId
                                                                                                          }
                                                                                                        }
                                                                                                        MenuCommand.NewTagForSelectedFeed -> {
                                                                                                          // The rule is the same as for folders: a null id
                                                                                                          // drops the command.
                                                                                                          val feedId = selectedFeedId(selectionTarget)
                                                                                                          if (feedId != null) {
                                                                                                            // Otherwise the selected feed's id goes into
                                                                                                            // creatingTagForFeedId, replacing any earlier value.
                                                                                                            creatingTagForFeedId.value = feedId
                                                                                                          }
                                                                                                        }
                                                                                                        else -> Unit
                                                                                                      }
                                                                                                    }
}
