/*
 * Fans one id remap out to every holder of carried-forward ids on the home screen: the filter
 * selection, the selected row, expansion state, tracked refresh pulls and the three deleted-item
 * fallbacks. A remap reaches apply in two ways: the collector started by collectIn runs it for
 * each value of idRemaps.current, and catchUp or catchUpAndGet run it on the value held right now.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import works.merc.keryx.app.domain.IdRemap
import works.merc.keryx.app.domain.IdRemaps

/**
 * Rewrites the app's carried-forward references to entity ids when [IdRemaps]
 * reports an [IdRemap]:
 * - [filterSelection]'s filter,
 * - [selectedRowInstance],
 * - [expansion]'s expanded state,
 * - the pending ids of [deletedFeedFallback]/[deletedTagFallback]/[deletedFolderFallback].
 *
 * Pulls tracked by [refreshController] are handed the remap through
 * [HomeRefreshController.remapPulls].
 */
internal class IdRemapping(
    private val idRemaps: IdRemaps,
    private val filterSelection: MutableStateFlow<FilterSelection>,
    private val selectedRowInstance: MutableStateFlow<FeedListRowSelection?>,
    private val expansion: FeedListExpansion,
    private val refreshController: HomeRefreshController,
    private val deletedFeedFallback: DeletedItemFallback<*>,
    private val deletedTagFallback: DeletedItemFallback<*>,
    private val deletedFolderFallback: DeletedItemFallback<*>,
) {
    /** Launch a collector on [scope] that applies every remap [idRemaps] emits. */
    fun collectIn(scope: CoroutineScope) {
        // The job returned by launchIn is dropped, so the collector runs until scope is cancelled.
        idRemaps.current.onEach { apply(it) }.launchIn(scope)
    }

    /** Apply the remap [idRemaps] currently holds. */
    fun catchUp() = apply(idRemaps.current.value)

    /** [catchUp], returning the remap it applied for callers that also remap local ids. */
    fun catchUpAndGet(): IdRemap = idRemaps.current.value.also(::apply)

    internal fun apply(remap: IdRemap) {
        // An empty remap returns before any flow is written or the refresh controller is called.
        if (remap.isEmpty) return

        // Retry until the rewrite lands without a concurrent writer in between.
        while (true) {
            val prior = filterSelection.value
            // compareAndSet fails if another writer changed the selection between the read and
            // this write; the loop then re-reads and remaps the newer value instead of overwriting
            // it. When nothing changes, remappedBy returns prior itself, so the first attempt
            // succeeds.
            if (filterSelection.compareAndSet(prior, prior.remappedBy(remap))) break
        }

        refreshController.remapPulls(remap)

        val prior = selectedRowInstance.value
        val remapped = prior?.remappedBy(remap)
        // remappedBy returns the same object when no id changed, so this check skips assigning an
        // unchanged value.
        if (remapped != prior) selectedRowInstance.value = remapped

        expansion.remap(remap)

        // Each fallback receives the per-kind lookup as a function reference and applies it to its
        // own pending id.
        deletedFeedFallback.remapPending(remap::feed)
        deletedTagFallback.remapPending(remap::tag)
        deletedFolderFallback.remapPending(remap::folder)
    }
}
