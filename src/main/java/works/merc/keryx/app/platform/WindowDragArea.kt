/*
 * Routes the title bar's drag area through a composition local. Call sites use WindowDragArea,
 * while an entry point can provide its own lambda. Without one, a Box simply lays out the content.
 */
package works.merc.keryx.app.platform

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

/**
 * The drag-to-move area of the custom title bar. The default is a plain
 * passthrough `Box`.
 *
 * The default is `CompositionLocal`-based so a platform entry point can
 * install a real implementation without touching the title-bar call sites.
 */
val LocalWindowDragArea = staticCompositionLocalOf<@Composable (Modifier, @Composable () -> Unit) -> Unit> {
    { modifier, content -> Box(modifier = modifier) { content() } }
}

@Composable
fun WindowDragArea(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Invokes whichever lambda the nearest provider installed, or the default Box if none.
    LocalWindowDragArea.current(modifier, content)
}
