/*
 * Resolves a row's colors from its drop-target, drag-source and selection flags, and draws
 * insertion guides along a row's edges. Both color functions apply the same precedence so
 * container and content colors stay consistent. The guides reuse the feed-row indent so indented
 * guides line up with feed rows.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Per-level horizontal step making each feed row indent past its folder header's content. */
private val FEED_ROW_HIERARCHY_STEP = 12.dp

/**
 * Start indent of a feed row: the folder header's start padding, chevron slot and marker gap, plus
 * one hierarchy step.
 */
internal val FEED_ROW_INDENT: Dp =
    FEED_LIST_ROW_START_PADDING + EXPAND_CHEVRON_SLOT + CHEVRON_MARKER_GAP + FEED_ROW_HIERARCHY_STEP

/**
 * Container color for a column-3 feed row.
 *
 * @param isDropTarget `true` when a drag is hovering over this row.
 * @param selected `true` when this row is selected.
 * @param focused `true` when this row's column has focus.
 * @param containerColor Color applied when the row is a drop target.
 * @param isDragSource `true` when this row is the one currently being dragged; paints transparent.
 */
@Composable
internal fun dropTargetBackground(
    isDropTarget: Boolean,
    selected: Boolean,
    focused: Boolean,
    containerColor: Color,
    isDragSource: Boolean = false,
): Color =
    when {
        // Checked first, so a row that is both drag source and drop target shows the target color.
        isDropTarget -> containerColor
        // The dragged source row paints no background.
        isDragSource -> Color.Transparent
        else -> selectionBackground(selected, focused)
    }

/** Content-color counterpart of [dropTargetBackground]; see that function for the parameters. */
@Composable
internal fun dropTargetContentColorOrNull(
    isDropTarget: Boolean,
    selected: Boolean,
    focused: Boolean,
    onContainerColor: Color,
    isDragSource: Boolean = false,
): Color? =
    when {
        isDropTarget -> onContainerColor
        // The source row gets no content-color override, matching its transparent background.
        isDragSource -> null
        else -> selectionContentColorOrNull(selected, focused)
    }

/**
 * insertionMarkers reads the indent through this function.
 */
internal fun feedRowIndent(): Dp = FEED_ROW_INDENT

/**
 * Draws drop-insertion guides along the top and/or bottom edge of a row, in the primary color.
 * Unpaired markers use the full guide thickness, paired ones half of it.
 */
@Composable
internal fun Modifier.insertionMarkers(
    before: InsertionMarker? = null,
    after: InsertionMarker? = null,
): Modifier {
    // Read during composition, because the draw block below is not a composable scope.
    val primary = MaterialTheme.colorScheme.primary
    val horizontalMargin = listRowHorizontalMargin()
    val indent = feedRowIndent()
    val pairedThickness = LIST_ROW_GUIDE_THICKNESS / 2
    val unpairedThickness = LIST_ROW_GUIDE_THICKNESS
    return drawWithContent {
        // Content is drawn first so the guides paint over the row.
        drawContent()
        val pairedPx = pairedThickness.toPx()
        val unpairedPx = unpairedThickness.toPx()
        val marginPx = horizontalMargin.toPx()
        val indentPx = indent.toPx()
        val end = size.width - marginPx

        fun draw(marker: InsertionMarker, isTop: Boolean) {
            // Indented guides start past the feed-row indent, e.g. a margin of 8 px plus an indent
            // of 60 px gives a start of 68 px.
            val start = marginPx + if (marker.stripFromX) indentPx else 0f
            val thickness = if (marker.atTop) unpairedPx else pairedPx
            // Bottom guides are raised by their own thickness so they stay inside the row bounds.
            val y = if (isTop) 0f else size.height - thickness
            // Width is clamped at zero, so a row narrower than margin plus indent draws an empty
            // rect.
            drawRect(
                color = primary,
                topLeft = Offset(start, y),
                size = Size((end - start).coerceAtLeast(0f), thickness),
            )
        }

        // Each edge is drawn independently, so a row can show both guides at once.
        if (before != null) draw(before, isTop = true)
        if (after != null) draw(after, isTop = false)
    }
}
