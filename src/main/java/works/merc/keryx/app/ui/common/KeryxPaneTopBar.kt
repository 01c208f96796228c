package works.merc.keryx.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A pane's top bar: the [navigationIcon], the [title] taking the free width, the [actions] and, last,
 * the [kebabSlot] for the overflow menu.
 */
@Composable
fun KeryxPaneTopBar(
    modifier: Modifier = Modifier,
    title: (@Composable () -> Unit)? = null,
    navigationIcon: (@Composable () -> Unit)? = null,
    kebabSlot: (@Composable () -> Unit)? = null,
    actions: @Composable () -> Unit,
) {
    Row(modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        navigationIcon?.invoke()
        Box(Modifier.weight(1f)) { title?.invoke() }
        actions()
        kebabSlot?.invoke()
    }
}
