package works.merc.keryx.app.ui.common

import androidx.compose.ui.unit.dp

/**
 * Sizing for the small single-line text inputs: a [MinHeight] for the field and the
 * [HorizontalPadding] around its text.
 */
internal object KeryxTextFieldDefaults {
    /**
     * This is only a minimum, so the field can still grow taller.
     */
    val MinHeight = 40.dp
    val HorizontalPadding = 12.dp
}
