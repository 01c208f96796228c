/*
 * Composables for settings buttons. GlyphLabel places any glyph slot beside its text. BusyGlyph is
 * a glyph that can fill that slot, showing a spinner instead of the icon while work runs.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.DrawableResource

import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.SmallSpinner

/**
 * Button label: a leading glyph, an 8dp gap, then the label text.
 */
@Composable
fun GlyphLabel(label: String, glyph: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        glyph()
        // The 8dp gap is fixed whatever the glyph's size. The Row centres both items vertically,
        // so a spinner or icon of another height stays level with the text.
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * Shows a small spinner in place of the [icon] while [busy]. [spinnerSize] defaults to [size].
 */
@Composable
fun BusyGlyph(
    busy: Boolean,
    icon: DrawableResource,
    size: Dp,
    spinnerSize: Dp = size,
    spinnerColor: Color = MaterialTheme.colorScheme.primary,
    contentDescription: String? = null,
) {
    // Only one of the two is drawn, so the spinner takes the icon's place. If spinnerSize keeps
    // its default, a size of 18dp gives both the spinner and the icon 18dp.
    if (busy) {
        SmallSpinner(size = spinnerSize, color = spinnerColor)
    } else {
        KeryxIcon(icon = icon, contentDescription = contentDescription, modifier = Modifier.size(size))
    }
}
