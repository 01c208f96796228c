package works.merc.keryx.app.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Colors for a row's selection highlight, bundled as one value: [selectedBackground]
 * tints the row, [selectedContent] colors its content (null when no override is
 * applied), and [paneFocus] describes the pane focus indication.
 */
data class RowSelectionColors(
    val selectedBackground: Color,
    val selectedContent: Color?,
    val paneFocus: PaneFocusIndication,
)
