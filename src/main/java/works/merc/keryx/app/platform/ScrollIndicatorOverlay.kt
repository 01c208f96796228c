/*
 * A thin scroll indicator drawn at the end edge of a scrolling box while it scrolls, sized and
 * placed by the ScrollIndicatorGeometry helpers.
 */
package works.merc.keryx.app.platform

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

/** Indicator for a [ScrollState]; [beforePadding] and [afterPadding] (px) are kept clear of it. */
@Composable
fun BoxScope.ScrollIndicatorOverlay(
    state: ScrollState,
    beforePadding: () -> Float,
    afterPadding: () -> Float,
) = ScrollIndicator(state.isScrollInProgress, beforePadding, afterPadding) {
    // ScrollState's maxValue is only the distance the content extends past the viewport, so the
    // viewport is added back to get the full length: a viewport of 800 px with maxValue 1200 gives
    // a content size of 2000.
    ScrollMetrics(state.value, state.maxValue + state.viewportSize, state.viewportSize)
}

/** Indicator for a [LazyListState], estimating the list's length from the visible rows. */
@Composable
fun BoxScope.ScrollIndicatorOverlay(
    state: LazyListState,
    beforePadding: () -> Float,
    afterPadding: () -> Float,
) = ScrollIndicator(state.isScrollInProgress, beforePadding, afterPadding) {
    val info = state.layoutInfo
    val visible = info.visibleItemsInfo
    if (visible.isEmpty()) {
        ScrollMetrics(0, 0, 0)
    } else {
        // Each visible row's size includes the item spacing, and the average stands in for every
        // row. For example, rows of 100 and 120 with 8 spacing average 118, so first index 5 with
        // offset 30 gives 620, and 20 items give 2360.
        val averageItem = visible.sumOf { it.size + info.mainAxisItemSpacing }.toFloat() / visible.size
        // The viewport excludes the list's content padding, so only the area where rows scroll is
        // counted.
        ScrollMetrics(
            scrollOffset = (state.firstVisibleItemIndex * averageItem).toInt() + state.firstVisibleItemScrollOffset,
            contentSize = (info.totalItemsCount * averageItem).toInt(),
            viewportSize = info.viewportSize.height - info.beforeContentPadding - info.afterContentPadding,
        )
    }
}

/**
 * Lengths in pixels along the scroll axis.
 */
private data class ScrollMetrics(val scrollOffset: Int, val contentSize: Int, val viewportSize: Int)

@Composable
private fun BoxScope.ScrollIndicator(
    scrolling: Boolean,
    beforePadding: () -> Float,
    afterPadding: () -> Float,
    metrics: () -> ScrollMetrics,
) {
    /**
     * Fades the bar in while a scroll is in progress and out afterwards.
     */
    val alpha by animateFloatAsState(if (scrolling) 1f else 0f, label = "scrollIndicator")
    val color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
    /**
     * The padding falls inside the 6 dp width, so the bar is 4 dp wide and sits 2 dp from the end
     * edge.
     */
    Canvas(Modifier.align(Alignment.TopEnd).fillMaxHeight().width(6.dp).padding(end = 2.dp)) {
        if (alpha == 0f) return@Canvas
        val (offset, content, viewport) = metrics()
        val trackStart = beforePadding()
        // This is the height left between the two clear paddings: a 1000 px canvas with 100 and 50
        // gives 850.
        val track = size.height - trackStart - afterPadding()
        // The 24 dp minimum is passed as a fraction of the track.
        val length = scrollIndicatorLengthFraction(content, viewport, minLengthFraction(24.dp.toPx(), track))
        if (length == 0f) return@Canvas
        val start = scrollIndicatorStartFraction(offset, content, viewport, length)
        // Fractions scale to the track and shift by its start: start 0.2 and length 0.1 on an 850
        // px track draw from 270 px, 85 px tall, with the ends rounded.
        drawRoundRect(
            color = color,
            topLeft = Offset(0f, trackStart + start * track),
            size = Size(size.width, length * track),
            cornerRadius = CornerRadius(size.width / 2),
            alpha = alpha,
        )
    }
}
