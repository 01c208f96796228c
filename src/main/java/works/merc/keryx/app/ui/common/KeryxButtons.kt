/*
 * The app's buttons and toggles: flat (no-elevation) Material3 buttons, a tonal variant that can
 * be destructive or compact, an icon button with a tooltip in four kinds, and plain checkbox and
 * switch wrappers.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** How prominent a [TooltipIconButton] is; Destructive tints it with the error colour. */
enum class IconButtonKind { Primary, Secondary, Standard, Destructive }

/** A filled button without elevation, for a screen's main action. */
@Composable
fun FlatButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled, elevation = null) { content() }
}

/**
 * A tonal button without elevation. [destructive] uses the error container colours;
 * [compactControls] tightens the padding for buttons inside dense rows.
 */
@Composable
fun FlatTonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    compactControls: Boolean = false,
    content: @Composable () -> Unit,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        elevation = null,
        colors = if (destructive) {
            ButtonDefaults.filledTonalButtonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            )
        } else {
            ButtonDefaults.filledTonalButtonColors()
        },
        contentPadding = if (compactControls) PaddingValues(horizontal = 12.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding,
    ) { content() }
}

@Composable
fun FlatCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Checkbox(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier)
}

@Composable
fun FlatSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    Switch(checked = checked, onCheckedChange = onChange)
}

/** An icon button that shows [tooltip] on long press or hover; [content] is its icon. */
@Composable
fun TooltipIconButton(
    tooltip: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    kind: IconButtonKind = IconButtonKind.Standard,
    content: @Composable () -> Unit,
) {
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = { PlainTooltip { Text(tooltip) } },
        state = rememberTooltipState(),
    ) {
        when (kind) {
            IconButtonKind.Primary -> FilledIconButton(onClick, modifier, enabled) { content() }
            IconButtonKind.Secondary -> FilledTonalIconButton(onClick, modifier, enabled) { content() }
            IconButtonKind.Standard -> IconButton(onClick, modifier, enabled) { content() }
            IconButtonKind.Destructive -> IconButton(
                onClick,
                modifier,
                enabled,
                colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { content() }
        }
    }
}

/** A row of toolbar icon buttons, centred vertically. */
@Composable
fun ToolbarIconGroup(content: @Composable RowScope.() -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, content = content)
}
