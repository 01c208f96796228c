/*
 * Draws the sidebar's notification row: a bell whose tint signals the alert tone of the current
 * notifications, a count badge, and a panel anchored to the row that the bell opens and closes.
 * The view model's items flow is collected as state and reduced to a tone and a highest level. The
 * tone sets the bell colour, and the level feeds the accessibility state or name. Three remembered
 * values are shared by the row's lambdas: the open flag, the measured row height and the focus
 * flag. When content in the panel navigates, the panel closes first and only then is the host's
 * callback run.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.platform.accessibilityBridgeReadsStateDescription
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.presentation.home.NotificationBellTone
import works.merc.keryx.app.presentation.home.highestNotificationLevel
import works.merc.keryx.app.presentation.home.notificationBellTone
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_notifications
import works.merc.keryx.app.ui.common.KeryxAnchoredPanel
import works.merc.keryx.app.ui.common.KeryxCountBadge
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.i18n.notificationAlertStateDescription
import works.merc.keryx.app.ui.i18n.notificationRowAlertAccessibleName

/**
 * Gap between the notification row and its anchored panel.
 */
private val PanelGap = 4.dp

/**
 * Colour for the rail-row bell icon from the [NotificationBellTone]
 * alert signal:
 *   - ALERT (error accent)
 *   - NOTICE (primary accent)
 *   - QUIET (the current content colour)
 */
@Composable
fun bellTint(tone: NotificationBellTone): Color = when (tone) {
    NotificationBellTone.ALERT -> MaterialTheme.colorScheme.error
    NotificationBellTone.NOTICE -> MaterialTheme.colorScheme.primary
    NotificationBellTone.QUIET -> LocalContentColor.current
}

/**
 * Current notification count for [notifVm], or `0` when it is absent.
 */
@Composable
fun notificationCountOf(notifVm: NotificationCenterViewModel?): Int {
    // The safe calls mean that collectAsState only runs when notifVm is non-null. A null view
    // model gives a null value, which the elvis on the next line turns into 0.
    val notifications = notifVm?.items?.collectAsState()?.value
    return notifications?.size ?: 0
}

/**
 * Notification-center rail row: a bell with a count badge that toggles
 * an anchored panel hosting [NotificationCenterSheet]. The open state is
 * local to this row.
 */
@Composable
fun NotificationCenterRow(
    notifVm: NotificationCenterViewModel,
    count: Int,
    // Called after the panel's content navigates, once the panel has closed.
    onNavigated: () -> Unit = {},
    // Defaults to the platform's primary input kind.
    isTouchPrimary: Boolean = isTouchPrimary(),
) {
    // Panel open/closed is local state.
    var expanded by remember { mutableStateOf(false) }
    // Row height measured via onSizeChanged, used to offset the anchored panel.
    var anchorHeightPx by remember { mutableStateOf(0) }
    // Focus state of the row, tracked via onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // Remembered with no keys, so every recomposition reuses the same lambda. It writes through
    // the delegated state, so it stays valid inside the keyed modifier factory and the semantics
    // actions below.
    val toggle = remember { { expanded = !expanded } }
    // Focus only counts while keyboard input is engaged.
    val effectiveFocused = focused && LocalKeyboardEngaged.current

    // Collecting as state makes any change to the items recompose the row, so the tone, level and
    // descriptions below are recomputed from the latest list.
    val notifications by notifVm.items.collectAsState()
    val tone = notifications.notificationBellTone()
    val level = notifications.highestNotificationLevel()
    // This can be null, in which case the semantics block below sets no stateDescription.
    val alertDetail = level.notificationAlertStateDescription()
    // When the accessibility bridge does not read stateDescription, the
    // alert level is carried in the accessible name instead.
    val alertName = if (accessibilityBridgeReadsStateDescription) {
        // A null here means the semantics block leaves contentDescription untouched, so the level
        // is only exposed through stateDescription.
        null
    } else {
        notificationRowAlertAccessibleName(count, level)
    }

    // The measured height feeds the panel offset. Until the first measurement it is 0, so only
    // PanelGap applies. The Box also lets the panel be placed as a sibling of the row.
    Box(modifier = Modifier.onSizeChanged { anchorHeightPx = it.height }, contentAlignment = Alignment.TopStart) {
        val bellLabel = stringResource(Res.string.home_notifications)
        SidebarRow(
            // The tint carries the alert signal without text. While the row
            // has keyboard focus the bell uses the default content colour.
            icon = {
                val tint = if (effectiveFocused) {
                    LocalContentColor.current
                } else {
                    // With no keyboard focus, the tone colour alone carries the alert level.
                    bellTint(tone)
                }
                KeryxIcon(KeryxIcons.notifications, contentDescription = null, tint = tint)
            },
            contentDescription = bellLabel,
            // This row places its own KeryxAnchoredPanel as a child.
            popupContent = null,
            focused = effectiveFocused,
            bleedsHover = true,
            onClick = toggle,
            modifier = remember(alertDetail, alertName) {
                { interaction: MutableInteractionSource ->
                    Modifier
                        .onFocusChanged { focused = it.isFocused }
                        // Focusable trigger so keyboard users can reach it;
                        // Role.Button lets Space/Enter toggle the panel too.
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Button,
                            onClick = toggle,
                        )
                        .semantics {
                            // Exposes only the action that matches the current state. Each action
                            // calls the shared toggle and returns true to report that it was
                            // handled.
                            if (expanded) collapse(action = { toggle(); true }) else expand(action = { toggle(); true })
                            // Assigned only when non-null, so a null detail or name leaves those
                            // properties at whatever the row otherwise sets.
                            if (alertDetail != null) stateDescription = alertDetail
                            if (alertName != null) contentDescription = alertName
                        }
                }
            },
            isTouchPrimary = isTouchPrimary,
            badge = { KeryxCountBadge(count) },
        )
        if (expanded) {
            // Sets the flag to false rather than toggling it, so a repeated or late dismiss
            // request can never reopen the panel.
            val dismissPanel = remember { { expanded = false } }
            // Offset by the measured row height plus PanelGap.
            val offsetY = with(density) { -anchorHeightPx.toDp() } - PanelGap
            // Worked example: at density 2, a row measured at 48 px gives -(48 / 2).dp - 4.dp =
            // -28.dp.
            KeryxAnchoredPanel(
                onDismissRequest = dismissPanel,
                alignment = androidx.compose.ui.Alignment.BottomStart,
                anchorOffsetY = offsetY,
            ) {
                // The same view model backs both the badge tint and the sheet, so the row and the
                // panel read one items flow. The wrapper is re-created only when the host's
                // onNavigated changes.
                NotificationCenterSheet(
                    notifVm = notifVm,
                    // Closes the panel, then forwards the navigation to the host.
                    onNavigated = remember(onNavigated) { { expanded = false; onNavigated() } },
                )
            }
        }
    }
}
