package works.merc.keryx.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics

@Composable
fun KeryxSettingRow(
    title: String,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    checked: Boolean? = null,
) {
    // The transparent container lets the row show the background of whatever holds it.
    ListItem(
        headlineContent = { Text(title) },
        modifier =
            when {
                // Switch semantics need both a state and a handler. onValueChange ignores the new
                // value and just calls onClick, so the caller must flip checked. If checked is set
                // but onClick is null, the row is not interactive.
                checked != null && onClick != null ->
                    modifier.fillMaxWidth().toggleable(
                        value = checked,
                        role = Role.Switch,
                        onValueChange = { onClick() },
                    )
                // Without a checked state the row acts as a plain clickable item.
                onClick != null -> modifier.fillMaxWidth().clickable(onClick = onClick)
                else -> modifier.fillMaxWidth()
            },
        supportingContent = supporting?.let { text -> { Text(text) } },
        trailingContent = trailing?.let { slot ->
            {
                // The row itself carries the semantics, so the trailing slot is hidden from accessibility.
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier.clearAndSetSemantics { },
                ) { slot() }
            }
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}
