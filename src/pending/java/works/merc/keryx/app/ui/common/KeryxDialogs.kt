package works.merc.keryx.app.ui.common

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

@Composable
public fun KeryxDialogTabs(
    tabs: List<KeryxDialogTab>, selectedTabId: String, onSelectTab: (tabId: String) -> Unit,
    selectedContentColor: Color = LocalContentColor.current,
    unselectedContentColor: Color = LocalContentColor.current,
) {
    // Emits bare Tabs without a row, so the caller supplies the TabRow. If selectedTabId matches
    // no id, no tab is selected.
    tabs.forEach { tab ->
        val selected = tab.id == selectedTabId
        val onClick = { onSelectTab(tab.id) }
        val text: @Composable () -> Unit = { Text(tab.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // Null description because the label already names the tab.
        val icon: @Composable () -> Unit = { KeryxIcon(tab.icon, null) }
        Tab(
            selected = selected,
            onClick = onClick,
            text = text,
            icon = icon,
            selectedContentColor = selectedContentColor,
            unselectedContentColor = unselectedContentColor,
        )
    }
}

/**
 * Null selectedTabId means no tab is open. Back first clears the selection, and only then
 * dismisses.
 */
public fun goBackInTabDialog(
    selectedTabId: String?,
    onSelectTab: (tabId: String?) -> Unit,
    onDismissRequest: () -> Unit,
) {
    if (selectedTabId != null) {
        onSelectTab(null)
    } else {
        onDismissRequest()
    }
}
