/*
 * Builds the shared dialogs: an alert dialog with an optional dismiss button and an error-coloured
 * confirm option, a confirmation wrapper over it with a Cancel button, and a full-screen tab
 * dialog. The tab dialog keeps no state of its own. The caller owns the selected tab id and gets
 * changes through a callback, where null means the tab list is showing. Both the dialog's own
 * dismiss request and its back arrow go through goBackInTabDialog, so a selected tab is cleared
 * before the dialog closes.
 */
package works.merc.keryx.app.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_back
import works.merc.keryx.app.resources.common_cancel

/**
 * Emits one Tab per entry, so it must be called inside a tab row's content. A tab counts as
 * selected by matching id, and a click only reports that id to onSelectTab without changing
 * anything locally.
 */
@Composable
public fun KeryxDialogTabs(
    tabs: List<KeryxDialogTab>, selectedTabId: String, onSelectTab: (tabId: String) -> Unit,
    selectedContentColor: Color = LocalContentColor.current,
    unselectedContentColor: Color = LocalContentColor.current,
) {
    tabs.forEach { tab ->
        val selected = tab.id == selectedTabId
        val onClick = { onSelectTab(tab.id) }
        val text: @Composable () -> Unit = { Text(tab.label, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        // The icon gets no content description because the tab's label text is shown beside it.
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
 * Two-step back. If a tab is selected, it reports null to return to the list, and only with no tab
 * selected does it ask to dismiss. For example, selected "x" calls onSelectTab(null), while
 * selected null calls onDismissRequest().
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

/**
 * A dialog with a [title], the [text] content and a confirm button; a dismiss button too when
 * [dismissLabel] is given. [destructive] draws the confirm label in the error colour.
 */
@Composable
fun KeryxAlertDialog(
    onDismissRequest: () -> Unit,
    onConfirm: () -> Unit,
    title: String,
    confirmLabel: String,
    dismissLabel: String? = null,
    confirmEnabled: Boolean = true,
    destructive: Boolean = false,
    text: @Composable () -> Unit,
) {
    // A confirm button is always present, and confirmEnabled only disables it. The dismiss button
    // is built only when dismissLabel is non-null, and it calls the same onDismissRequest as
    // dismissing the dialog.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = confirmEnabled,
                colors = if (destructive) {
                    // A destructive action swaps only the button's content colour to the theme's
                    // error colour. Other text-button colours stay at their defaults.
                    ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                } else {
                    ButtonDefaults.textButtonColors()
                },
            ) { Text(confirmLabel) }
        },
        dismissButton = dismissLabel?.let { label -> { TextButton(onClick = onDismissRequest) { Text(label) } } },
        title = { Text(title) },
        text = text,
    )
}

/** Asks to confirm an action: [body] explains it, [confirmLabel] runs it, Cancel dismisses. */
@Composable
fun KeryxConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    // The dismiss label is the shared Cancel string, so the Cancel button and dismissing the
    // dialog both call onDismiss.
    KeryxAlertDialog(
        onDismissRequest = onDismiss,
        onConfirm = onConfirm,
        title = title,
        confirmLabel = confirmLabel,
        dismissLabel = stringResource(Res.string.common_cancel),
        destructive = destructive,
    ) { Text(body) }
}

/**
 * A full-screen dialog of [tabs]. With no [selectedTabId] it lists the tabs; choosing one shows a
 * tab row over that tab's [content]. Back returns to the list first, then dismisses.
 */
@Composable
fun KeryxTabDialog(
    onDismiss: () -> Unit,
    tabs: List<KeryxDialogTab>,
    selectedTabId: String?,
    onTabSelected: (String?) -> Unit,
    title: String,
    content: @Composable (tabId: String) -> Unit,
) {
    // One back action serves both the Dialog's dismiss request and the top-bar arrow, so either
    // one steps back through the tab list before closing.
    val goBack = { goBackInTabDialog(selectedTabId, onTabSelected, onDismiss) }
    // Setting usePlatformDefaultWidth to false lets the Surface fill the whole screen instead of
    // keeping the platform's default dialog width.
    Dialog(onDismissRequest = goBack, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column {
                val backLabel = stringResource(Res.string.common_back)
                KeryxPaneTopBar(
                    modifier = Modifier.padding(horizontal = 4.dp),
                    title = { Text(title, style = MaterialTheme.typography.titleLarge) },
                    navigationIcon = {
                        TooltipIconButton(tooltip = backLabel, onClick = goBack) { KeryxIcon(KeryxIcons.arrowBack, backLabel) }
                    },
                ) {}
                // A null selection shows the plain tab list, and tapping a row selects that tab by
                // id.
                if (selectedTabId == null) {
                    tabs.forEach { tab ->
                        ListItem(
                            headlineContent = { Text(tab.label) },
                            leadingContent = { KeryxIcon(tab.icon, null) },
                            modifier = Modifier.clickable { onTabSelected(tab.id) },
                        )
                    }
                } else {
                    // An id not found in tabs makes indexOfFirst return -1. Clamping it to 0 puts
                    // the row's indicator on the first tab instead of passing a negative index.
                    PrimaryScrollableTabRow(selectedTabIndex = tabs.indexOfFirst { it.id == selectedTabId }.coerceAtLeast(0)) {
                        KeryxDialogTabs(tabs, selectedTabId, onSelectTab = onTabSelected)
                    }
                    // weight(1f) gives the content the height left under the top bar and tab row,
                    // and verticalScroll lets taller content scroll inside that space.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                        // selectedTabId is non-null in this branch, so the content always receives
                        // a real tab id.
                        content(selectedTabId)
                    }
                }
            }
        }
    }
}
