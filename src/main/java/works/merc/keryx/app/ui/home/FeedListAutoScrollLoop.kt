package works.merc.keryx.app.ui.home

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay

/**
 * While [shouldRun] is set, scrolls [listState] every 16 ms at the velocity that
 * [autoScrollVelocityPxPerSec] gives for the drag pointer's position within the host bounds,
 * and refreshes the hover target of [dragController] after each scroll step.
 */
internal suspend fun feedListAutoScrollLoop(
    shouldRun: Boolean,
    dragPointerYState: State<Float?>,
    hostBoundsState: State<Rect>,
    autoScrollEdgeZonePx: Float,
    autoScrollMaxSpeedPxPerSec: Float,
    listState: LazyListState,
    dragController: FeedListDragController,
) {
    // The loop below ends only when the calling coroutine is cancelled, so return before entering
    // it when not running.
    if (!shouldRun) return
    while (true) {
        delay(16L)
        // With no pointer position, keep polling rather than leave the loop.
        val pointerY = dragPointerYState.value ?: continue
        val bounds = hostBoundsState.value
        val velocity = autoScrollVelocityPxPerSec(
            pointerY,
            bounds.top,
            bounds.bottom,
            autoScrollEdgeZonePx,
            autoScrollMaxSpeedPxPerSec,
        )
        // With nothing to scroll, the hover target is left as it is.
        if (velocity == 0f) continue
        // Distance covered in one 16 ms step.
        listState.scrollBy(16f * velocity / 1000f)
        // The rows under the pointer moved; recompute the hover target.
        dragController.refreshHover()
    }
}
