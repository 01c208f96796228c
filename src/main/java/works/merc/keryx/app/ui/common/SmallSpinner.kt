/*
 * Draws an indeterminate circular progress indicator whose diameter and color the caller may
 * override, defaulting to 16 dp in the theme's primary color.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** インライン進捗表示用の小型 spinner。 */
@Composable
fun SmallSpinner(
    size: Dp = 16.dp,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    // The stroke stays 2 dp for any size, so a 48 dp spinner looks thinner relative to its
    // diameter than the 16 dp default.
    CircularProgressIndicator(
        modifier = Modifier.size(size),
        color = color,
        strokeWidth = 2.dp,
    )
}
