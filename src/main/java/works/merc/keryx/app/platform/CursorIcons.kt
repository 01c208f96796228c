package works.merc.keryx.app.platform

import androidx.compose.ui.input.pointer.PointerIcon

/** Mouse pointer shapes that are not among Compose's common ones. */
object CursorIcons {
    /** The left-right arrow shown over a draggable pane divider. */
    val horizontalResize: PointerIcon = PointerIcon(android.view.PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW)
}
