/*
 * Holds Compose snapshot state for one drag in progress. A non-null item marks an active drag, and
 * writes to the state fields trigger recomposition of whatever reads them. Cancel only checks for
 * an active drag; the actual teardown, including clearing item, is left to the callback the owner
 * installs in onCancel.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Mutable state for the shared drag overlay: the dragged item, its position and size in the root,
 * and whether it currently hovers a valid drop target.
 */
@Stable
internal class FeedDragOverlayState {
    /**
     * Null means no drag is active, and cancel reads only this field.
     */
    var item: DraggedItem? by mutableStateOf(null)
    var positionInRoot: Offset by mutableStateOf(Offset.Zero)
    var size: IntSize by mutableStateOf(IntSize.Zero)
    var hasValidTarget: Boolean by mutableStateOf(false)

    /** Invoked by [cancel] while a drag is active; does nothing by default. */
    var onCancel: () -> Unit = {}

    /**
     * Cancel the active drag. Returns `true` if there was an active drag to cancel, `false`
     * otherwise.
     */
    fun cancel(): Boolean {
        // Without an item, onCancel is never called, so a stray cancel does nothing.
        if (item == null) return false
        onCancel()
        return true
    }
}
