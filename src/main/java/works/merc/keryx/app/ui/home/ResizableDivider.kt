/*
 * Renders a vertical separator between two panes. When the primary pointer is not touch,
 * horizontal drag deltas are passed straight to onDrag, and hovering swaps the thin line for a
 * thicker primary-colored one. The hover state comes from one interaction source that both
 * hoverable and collectIsHoveredAsState use.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp

import works.merc.keryx.app.platform.CursorIcons
import works.merc.keryx.app.platform.isTouchPrimary as platformIsTouchPrimary
import works.merc.keryx.app.ui.theme.subtleDivider

/**
 * Drag handle separating two panes. When the primary pointer is not touch it is
 * draggable via `Modifier.draggable`, with a resize cursor and a hover highlight;
 * on touch it is drawn as a static divider without any drag handling.
 */
@Composable
internal fun ResizableDivider(
    onDrag: (Float) -> Unit,
    isTouchPrimary: Boolean = platformIsTouchPrimary(),
) {
    // The touch path returns before the remembered interaction source and drag state are created,
    // so those exist only on the pointer path.
    if (isTouchPrimary) {
        // It uses the same 8 dp width as the pointer hit area, so the pane layout stays the same
        // in both modes.
        Box(
            modifier = Modifier.fillMaxHeight().width(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            VerticalDivider(color = MaterialTheme.colorScheme.subtleDivider)
        }
        return
    }

    // remember keeps one source across recompositions, so the hover state survives redraws.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()

    val hitArea = Modifier
        .fillMaxHeight()
        .width(8.dp)
        .pointerHoverIcon(CursorIcons.horizontalResize)
        .hoverable(interactionSource = interactionSource)

    // Each delta is forwarded unchanged, so the caller must apply it itself. For example, a 12 px
    // drag to the right arrives as one or more deltas that add up to 12.
    val dragState = rememberDraggableState { delta -> onDrag(delta) }
    val handleModifier = hitArea.draggable(
        state = dragState,
        orientation = Orientation.Horizontal,
    )

    Box(modifier = handleModifier, contentAlignment = Alignment.Center) {
        // While hovered, the divider is drawn 2 dp thick in the primary color inside the same 8 dp
        // box, so the layout does not shift.
        if (isHovered) {
            VerticalDivider(
                color = MaterialTheme.colorScheme.primary,
                thickness = 2.dp,
            )
        } else {
            VerticalDivider(color = MaterialTheme.colorScheme.subtleDivider)
        }
    }
}
