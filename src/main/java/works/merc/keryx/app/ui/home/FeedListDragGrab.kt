/*
 * Records the dragged item, the press offset inside its row, and the row height.
 */
package works.merc.keryx.app.ui.home

internal data class FeedListDragGrab(
    val item: DraggedItem,
    val grabOffsetY: Float,
    val rowHeightPx: Int,
)
