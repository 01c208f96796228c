/*
 * Scrolls the feed list while a drag pointer is near an edge of the host bounds. Every 16 ms it
 * reads the pointer and bounds states, gets a speed from autoScrollVelocityPxPerSec, scrolls by
 * one frame's share of that speed and asks the drag controller to refresh its hover. The loop ends
 * only when its coroutine is cancelled.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.delay

private suspend fun feedListAutoScroll(
    dragPointerYState: State<Float?>,
    hostBoundsState: State<Rect>,
    autoScrollEdgeZonePx: Float,
    autoScrollMaxSpeedPxPerSec: Float,
    listState: LazyListState,
    dragController: FeedListDragController,
    autoScrollEnabled: Boolean
) {
    if (!autoScrollEnabled) return

    val frameMs = 16L
    while (true) {
        delay(frameMs)
        val pointerY = dragPointerYState.value
        if (pointerY != null) {
            val host = hostBoundsState.value
            val velocity = autoScrollVelocityPxPerSec(
                pointerY = pointerY,
                hostTop = host.top,
                hostBottom = host.bottom,
                edgeZonePx = autoScrollEdgeZonePx,
                maxSpeedPxPerSecond = autoScrollMaxSpeedPxPerSec
            )
            if (velocity != 0f) {
                // Speed becomes distance per tick: at 600 px/s one tick moves 600 * 16 / 1000 =
                // 9.6 px.
                listState.scrollBy(velocity * frameMs / 1_000f)
                dragController.refreshHover()
            }
        }
    }
}
