package works.merc.keryx.app.ui.home

import androidx.compose.ui.graphics.Color

/**
 * Visual treatment used to mark which pane holds focus: either dimming
 * with an [Dim.alpha] or a [Ring] drawn in [Ring.color].
 */
sealed interface PaneFocusIndication {
    /**
     * As data classes, two indications with equal fields compare equal.
     */
    data class Dim(val alpha: Float) : PaneFocusIndication
    data class Ring(val color: Color) : PaneFocusIndication
}
