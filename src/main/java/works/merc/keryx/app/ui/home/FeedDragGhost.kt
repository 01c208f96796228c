/*
 * The floating copy of the feed or folder row being dragged in the feed list.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.common.KeryxRaisedSurface

/** Draws the dragged item of [state] where the pointer holds it, over the whole home screen. */
@Composable
internal fun FeedDragGhost(state: FeedDragOverlayState) {
    // With no dragged item the ghost emits nothing, so it disappears once the drag controller
    // clears the item on release or cancel.
    val item = state.item ?: return
    // This box's own position in the root, captured after layout; the overlay position is in root
    // coordinates and must be made local before it is used as an offset.
    var origin by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    // The box fills the home screen so the ghost can be drawn anywhere over it. Its root position
    // is subtracted from the overlay's root position: with the box at (0, 56) and the pointer-held
    // row at (0, 300) in the root, the surface is offset to (0, 244).
    Box(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInRoot() }) {
        // The overlay size is in pixels (the controller sets the list's width and the grabbed
        // row's height), so it is converted to dp through the current density to match the row
        // exactly.
        KeryxRaisedSurface(
            Modifier
                .offset { (state.positionInRoot - origin).round() }
                .size(with(density) { state.size.width.toDp() }, with(density) { state.size.height.toDp() }),
        ) {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only folders get the leading folder icon, in the same slot width the list uses,
                // followed by an 8 dp gap; a dragged feed shows its title alone.
                if (item is DraggedItem.Folder) {
                    KeryxIcon(KeryxIcons.folder, contentDescription = null, modifier = Modifier.size(FEED_LIST_MARKER_SLOT))
                    Box(Modifier.width(8.dp))
                }
                // The title stays on one line and is cut with an ellipsis, like the row it copies.
                Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
