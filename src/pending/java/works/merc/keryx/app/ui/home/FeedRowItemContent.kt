/*
 * Draws one feed row inside a tag section of a lazy list. Given an item index, it takes the feed
 * from items, builds a selection and an edit target tied to this tag, and calls FeedRowItem with
 * every shared state and callback the instance was built with. The body follows Compose's skipping
 * protocol: it merges the caller's $changed bits with composer.changed checks on scope and index
 * into $dirty, then either draws the row or skips to the end of the group. Each row remembers its
 * own MutableState<String?> for the selected drag feed id.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags
import works.merc.keryx.app.presentation.home.FeedListRowSelection
import works.merc.keryx.app.presentation.home.HomeViewModel

/**
 * Only items and tag are read here; every other field goes straight to FeedRowItem. The State
 * fields are passed on as holders rather than values, so FeedRowItem reads their current contents
 * itself.
 */
private class FeedRowItemContent(
  private val items: List<Any?>,

  private val tag: Tags,

  private val focused: Boolean,

  private val vm: HomeViewModel,

  private val onActivated: () -> Unit,

  private val onSelectionAdvance: () -> Unit,

  private val copyUrl: (String) -> Unit,

  private val stableTagLabels: Map<String, String>,

  private val stableFolderLabels: Map<String, String?>,

  private val isTouchPrimary: Boolean,

  private val unreadByFeed: State<Map<String, Int>>,

  private val refreshingFeedIds: State<Set<String>>,

  private val feedFetchProblems: State<Set<String>>,

  private val selectedRowInstance: State<FeedListRowSelection?>,

  private val filter: State<FeedListAsyncState<Pair<String, String?>>>,

  private val editTargetRendered: InlineEditTarget?,

  private val tags: State<List<Tags>>,

  private val feedTagMap: State<Map<String, List<String>>>,

  private val folders: State<List<Folders>>,

  private val inlineEdit: InlineEditState,

  private val confirmingUnsubscribeFeed: MutableState<Feeds?>,

  private val creatingFolderForFeedId: MutableState<String?>,

  private val creatingTagForFeedId: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    `$composer`: Composer,
    `$changed`: Int,
  ): Unit {
                              sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
                              var `$dirty` = `$changed`
                              // Bits 1-2 describe scope; if both are zero, the caller gave no
                              // information, so composer.changed compares scope with its last
                              // value and sets 0b0100 if it changed or 0b0010 if it did not.
                              if ((`$changed` and 0b0110) == 0) {
                                `$dirty` = `$dirty` or if (`$composer`.changed(scope)) 0b0100 else 0b0010
                              }
                              // Bits 4-5 do the same for index: 0b0010_0000 if it differs from
                              // last time, otherwise 0b0001_0000.
                              if ((`$changed` and 0b0011_0000) == 0) {
                                `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0b0010_0000 else 0b0001_0000
                              }
                              // The row is skipped only when bit 0 is clear and bits 1, 4 and 7
                              // are all set. For example, $changed = 0 with scope and index both
                              // unchanged gives 0b0001_0010, which is not 0b1001_0010, so the body
                              // runs.
                              if (`$composer`.shouldExecute((`$dirty` and 0b1001_0011) != 0b1001_0010, `$dirty` and 0b0001)) {
                                if (isTraceInProgress()) traceEventStart(802_480_018, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
                                // The entry at index must be a Feeds; any other element makes this
                                // cast throw ClassCastException.
                                val feed = items[index] as Feeds
                                // Must be matched by the endReplaceGroup further down, before the
                                // trace ends, or the composer's groups fall out of balance.
                                `$composer`.startReplaceGroup(-2_142_008_368)
                                sourceInformation(`$composer`, "CN(feed)*884@55174L48,876@54649L776:FeedListPane.kt#2iqiws")
                                // Both values pair the feed id with tag.id, so selection and
                                // inline editing apply to this feed as listed under this tag.
                                val selection = FeedListRowSelection.FeedInTag(feedId = feed.id, tagId = tag.id)
                                val target = InlineEditTarget.Feed(id = feed.id, tagId = tag.id)
                                // Remembered across recompositions; created once per composition slot.
                                sourceInformationMarkerStart(`$composer`, -900_364_965, "CC(remember):FeedListPane.kt#9igjgp")
                                var remembered = `$composer`.rememberedValue()
                                // Each row has its own slot, so every row starts with
                                // selectedDragFeedId at null.
                                if (remembered == Composer.Empty) {
                                  remembered = mutableStateOf<String?>(null)
                                  `$composer`.updateRememberedValue(remembered)
                                }
                                @Suppress("UNCHECKED_CAST")
                                val selectedDragFeedId = remembered as MutableState<String?>
                                sourceInformationMarkerEnd(`$composer`)
                                // The row is drawn with dragging off, no modifiers, no visibility
                                // or reorder animation, and programmatic focus allowed; $changed
                                // and $changed1 feed FeedRowItem's own skipping check.
                                FeedRowItem(
                                  focused = focused,
                                  vm = vm,
                                  onActivated = onActivated,
                                  onSelectionAdvance = onSelectionAdvance,
                                  copyUrl = copyUrl,
                                  stableTagLabels = stableTagLabels,
                                  stableFolderLabels = stableFolderLabels,
                                  isTouchPrimary = isTouchPrimary,
                                  unreadByFeed = unreadByFeed,
                                  refreshingFeedIds = refreshingFeedIds,
                                  feedFetchProblems = feedFetchProblems,
                                  selectedRowInstance = selectedRowInstance,
                                  filter = filter,
                                  editTargetRendered = editTargetRendered,
                                  tags = tags,
                                  feedTagMap = feedTagMap,
                                  folders = folders,
                                  inlineEdit = inlineEdit,
                                  confirmingUnsubscribeFeed = confirmingUnsubscribeFeed,
                                  creatingFolderForFeedId = creatingFolderForFeedId,
                                  creatingTagForFeedId = creatingTagForFeedId,
                                  feed = feed,
                                  selection = selection,
                                  editTarget = target,
                                  dragInactive = true,
                                  modifier = null,
                                  dragHandleModifier = null,
                                  dragSelectionSuppressed = false,
                                  selectedDragFeedId = selectedDragFeedId,
                                  preventProgrammaticFocus = false,
                                  animateVisibility = null,
                                  animateReorder = null,
                                  `$composer` = `$composer`,
                                  `$changed` = 907_645_440 or (InlineEditTarget.Feed.`$stable` shl 6),
                                  `$changed1` = 0b0110,
                                )
                                `$composer`.endReplaceGroup()
                                if (isTraceInProgress()) traceEventEnd()
                              } else {
                                // On a skip nothing new is emitted, FeedRowItem is not called, and
                                // the composer keeps the row's previous output.
                                `$composer`.skipToGroupEnd()
                              }
                            }
}
