package works.merc.keryx.app.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter

/** Per-swipe visuals: the background icon and its colors. */
internal class SwipeStyle(
    val icon: Painter,
    val tint: Color,
    val armedFill: Color,
    val armedIcon: Color,
)
