/*
 * Wraps a Material Surface so raised panels take the theme's surfaceContainerHigh color and, by
 * default, its medium shape.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

@Composable
public fun KeryxRaisedSurface(
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.medium,
    content: @Composable () -> Unit,
) {
    // Callers can set only the modifier, shape and content; the container color always comes from
    // the theme.
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        content = content,
    )
}
