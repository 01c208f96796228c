/*
 * Builds two pieces of the feed list's chrome in Compose: a draggable top bar of action buttons
 * and a single navigation row used for sidebar entries. The toolbar reads the activity flow of
 * HomeViewModel and derives its button labels, enabled states and spinners from that one snapshot.
 * It collects the sync flows only while a cloud account is connected. Clicks go back to the view
 * model through lambdas remembered per view model instance. The row shares one interaction source
 * between its click handling and its surface, so pressed and hovered feedback matches the
 * clickable area.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.platform.WindowChrome
import works.merc.keryx.app.platform.WindowDragArea
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_add_feed
import works.merc.keryx.app.resources.home_refresh
import works.merc.keryx.app.resources.home_refreshing
import works.merc.keryx.app.resources.home_sync
import works.merc.keryx.app.resources.home_sync_auth_failed
import works.merc.keryx.app.resources.home_syncing
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.common.KeryxPaneTopBar
import works.merc.keryx.app.ui.common.SmallSpinner
import works.merc.keryx.app.ui.common.TooltipIconButton
import works.merc.keryx.app.ui.common.ToolbarIconGroup
import works.merc.keryx.app.ui.menu.NativeAppMenu

/**
 * The feed list's pane top bar: the fixed Add feed / Refresh / Sync actions
 * ([HomeViewModel.canSyncNow] gates the sync button, which is only shown with a
 * connected cloud account). Wraps in [WindowDragArea] so the empty chrome
 * strip drags the window. With a native app menu the top-bar kebab slot stays empty.
 */
@Composable
fun FeedListToolbarRow(
    vm: HomeViewModel,
    cloudConnected: Boolean,
    onAddFeedClick: () -> Unit,
    hasNativeAppMenu: Boolean,
) {
    // Collected as state, so every change to the activity snapshot recomposes the toolbar, and the
    // refresh and sync buttons both read from this one value.
    val activity by vm.activity.collectAsState()
    val refreshIndicator = activity.refreshIndicatorShown
    val isSyncing = activity.syncing

    WindowDragArea(modifier = Modifier.fillMaxWidth()) {
        // The top padding adds the inset reported by WindowChrome, so the buttons clear the title
        // bar area while the strip above them still belongs to the drag area.
        KeryxPaneTopBar(
            modifier =
                Modifier.padding(
                    start = 4.dp,
                    top = WindowChrome.titleBarInsetDp.dp,
                    end = 4.dp,
                ),
            kebabSlot =
                if (hasNativeAppMenu) {
                    null
                } else {
                    { NativeAppMenu.AnchoredMenuIfAvailable() }
                },
        ) {
            ToolbarIconGroup {
                val addFeedDesc = stringResource(Res.string.home_add_feed)
                TooltipIconButton(tooltip = addFeedDesc, onClick = onAddFeedClick) {
                    KeryxIcon(KeryxIcons.add, contentDescription = addFeedDesc)
                }
                // The tooltip switches to the refreshing text whenever the indicator flag is set,
                // whether or not the button is currently enabled.
                val refreshTooltip =
                    stringResource(if (refreshIndicator) Res.string.home_refreshing else Res.string.home_refresh)
                // Enabled only when activity reports idle; this flag is separate from
                // refreshIndicatorShown, so the spinner and the disabled state can change
                // independently.
                val refreshIdle = activity.idle
                // remember(vm) keeps the same lambda instance across recompositions and builds a
                // new one only when the view model changes, so the button is not handed a fresh
                // onClick on every recomposition.
                val onRefreshClick = remember(vm) { { vm.refreshAll() } }
                TooltipIconButton(
                    tooltip = refreshTooltip,
                    enabled = refreshIdle,
                    onClick = onRefreshClick,
                ) {
                    // While the indicator is on, the spinner replaces the icon, so no content
                    // description is supplied for that time.
                    if (refreshIndicator) {
                        SmallSpinner()
                    } else {
                        KeryxIcon(KeryxIcons.refresh, contentDescription = refreshTooltip)
                    }
                }
                if (cloudConnected) {
                    // These flows are collected only inside this branch, so they are subscribed
                    // only while a cloud account is connected.
                    val canSyncNow by vm.canSyncNow.collectAsState()
                    val syncDisabledByAuth by vm.syncDisabledByAuth.collectAsState()
                    val syncTooltip =
                        stringResource(
                            when {
                                // Order matters: an in-progress sync wins over the auth failure
                                // text, so a sync running while syncDisabledByAuth is true still
                                // shows the syncing label; only when neither holds is the plain
                                // sync label used.
                                isSyncing -> Res.string.home_syncing
                                syncDisabledByAuth -> Res.string.home_sync_auth_failed
                                else -> Res.string.home_sync
                            },
                        )
                    val onSyncClick = remember(vm) { { vm.sync() } }
                    // The enabled state comes from canSyncNow alone; isSyncing only changes the
                    // tooltip and the icon here.
                    TooltipIconButton(
                        tooltip = syncTooltip,
                        enabled = canSyncNow,
                        onClick = onSyncClick,
                    ) {
                        if (isSyncing) {
                            SmallSpinner()
                        } else {
                            KeryxIcon(KeryxIcons.cloud, contentDescription = syncTooltip)
                        }
                    }
                }
            }
        }
    } // WindowDragArea
}

/**
 * Shared row shell for feed-list navigation entries.
 *
 * @param selected  drives [selectionBackground] / [selectionContentColorOrNull] / [listRowOutline]
 * @param focused   whether the pane is focused; passed to the selection colors and outline
 * @param isTouchPrimary defaults to the platform's `isTouchPrimary()`; sets the row's minimum height
 *   and the label style
 * @param clickModifier when non-null, replaces [listRowClickable] and receives the row's interaction
 *   source, so it must carry the row's own click handling. When null, the row falls back to
 *   [listRowClickable].
 * @param trailing  optional slot rendered after the label (e.g. a kebab IconButton). When null a
 *   [CountBadge] is rendered for a positive [count]; callers that supply [trailing] own their own badge layout.
 */
@Composable
internal fun SidebarRow(
    icon: @Composable () -> Unit,
    label: String,
    count: Long?,
    selected: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
    clickModifier: ((MutableInteractionSource) -> Modifier)? = null,
    isTouchPrimary: Boolean = works.merc.keryx.app.platform.isTouchPrimary(),
    trailing: (@Composable () -> Unit)? = null,
) {
    // Remembered, so the same source survives recomposition and is shared by the click modifier
    // and listRowSurface, letting the surface react to presses and hovers on the row.
    val interactionSource = remember { MutableInteractionSource() }
    // When a custom clickModifier is given, it is applied instead of listRowClickable, so onClick
    // and selected are not wired in by this row in that case.
    val clickableModifier =
        if (clickModifier != null) {
            clickModifier(interactionSource)
        } else {
            Modifier.listRowClickable(
                interactionSource = interactionSource,
                selected = selected,
                onClick = onClick,
            )
        }
    val bg = selectionBackground(selected, focused)
    val rowKind = ListRowKind.NavItem
    // Modifier order: the click handler and the surface wrap the whole row before the minimum
    // height and inner padding, so the padded area is also clickable and painted.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .then(clickableModifier)
                .listRowSurface(bg, rowKind, interactionSource, listRowOutline(rowKind, selected, focused))
                .heightIn(min = listRowMinHeight(isTouchPrimary))
                .padding(horizontal = 8.dp, vertical = 8.dp),
    ) {
        // Falls back to the ambient content color when the selection state supplies none, so
        // unselected rows keep their parent's color for both icon and label.
        val contentColor = selectionContentColorOrNull(selected, focused) ?: LocalContentColor.current
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            icon()
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the label all leftover width, pushing the trailing content to the
            // row's end, while long labels ellipsize on a single line.
            Text(
                label,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.weight(1f),
                style = if (isTouchPrimary) MaterialTheme.typography.labelLarge else LocalTextStyle.current,
            )
        }
        when {
            // trailing wins over the badge. With no trailing slot, a null, zero or negative count
            // shows nothing, while count = 3 renders a CountBadge colored for the current
            // selection and focus.
            trailing != null -> trailing()
            count != null && count > 0 -> CountBadge(count, selected, focused)
        }
    }
}
