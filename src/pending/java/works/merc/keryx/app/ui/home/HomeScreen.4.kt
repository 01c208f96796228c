package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_cancel
import works.merc.keryx.app.resources.common_ok
import works.merc.keryx.app.resources.notification_detail_title
import works.merc.keryx.app.resources.notification_snackbar_action
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_action
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_message
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_title
import works.merc.keryx.app.ui.common.KeryxAlertDialog
import works.merc.keryx.app.ui.i18n.infoDialogText

private fun launchDrawerOpen(
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    // open() suspends while the drawer animates, so it needs a coroutine.
    scope.launch {
        drawerState.open()
    }
}

private fun focusSearchBar(
    filterViewModel: HomeViewModel,
    paneFocusViewModel: HomeLayoutViewModel,
    focusedPaneState: MutableState<HomePane>,
) {
    // The article list pane gets focus before the search bar is shown and focus is requested.
    setFocusedPane(paneFocusViewModel, focusedPaneState, HomePane.ArticleList)
    filterViewModel.setSearchBarVisible(true)
    filterViewModel.requestSearchFocus()
}

@Composable
internal fun homeSnackbarHost(snackbarHostState: SnackbarHostState) {
    // Navigation bar padding plus 24 dp keeps snackbars above the system bar.
    SnackbarHost(
        hostState = snackbarHostState,
        modifier =
            Modifier
                .navigationBarsPadding()
                .padding(bottom = 24.dp),
    )
}

@Composable
fun PendingNotificationActionHost(
    vm: HomeViewModel,
    notifVm: NotificationCenterViewModel,
    layout: PaneLayout,
    onFocusPane: (HomePane) -> Unit,
) {
    val pendingRequest by notifVm.pendingAction.collectAsState()
    // With no pending request nothing is composed.
    val request = pendingRequest ?: return

    when (val action = request.action) {
        AppNotificationAction.ResetCloudData -> {
            val dialogTitle = stringResource(Res.string.settings_cloud_reset_confirm_title)
            val confirmLabel = stringResource(Res.string.settings_cloud_reset_confirm_action)
            val cancelLabel = stringResource(Res.string.common_cancel)
            // Remembered per view model so recomposition reuses the same dismiss lambda.
            val onPendingDialogDismiss = remember(notifVm) { { notifVm.clearPendingAction() } }
            val onPendingResetConfirm =
                remember(vm, request, notifVm) {
                    {
                        // Order: reset, then dismiss the source notification if it has an id, then
                        // clear the request, which closes the dialog.
                        vm.resetCloudData()
                        request.notificationId?.let(notifVm::dismiss)
                        notifVm.clearPendingAction()
                    }
                }
            KeryxAlertDialog(
                title = dialogTitle,
                confirmLabel = confirmLabel,
                dismissLabel = cancelLabel,
                onDismissRequest = onPendingDialogDismiss,
                onConfirm = onPendingResetConfirm,
                text = {
                    Text(stringResource(Res.string.settings_cloud_reset_confirm_message))
                },
                destructive = true,
            )
        }

        is AppNotificationAction.ShowFeedDetail -> {
            // Keyed on the request so each request is applied once; the request is cleared last,
            // after the filter and pane are set.
            androidx.compose.runtime.LaunchedEffect(request) {
                vm.selectFilter(ArticleFilter.Feed(action.feedId))
                onFocusPane(paneForFeedDetail(layout))
                notifVm.clearPendingAction()
            }
        }

        is AppNotificationAction.ShowInfoDialog -> {
            // Both buttons only clear the request; nothing else is triggered.
            KeryxAlertDialog(
                title = stringResource(Res.string.notification_detail_title),
                confirmLabel = stringResource(Res.string.common_ok),
                onDismissRequest = remember(notifVm) { { notifVm.clearPendingAction() } },
                onConfirm = remember(notifVm) { { notifVm.clearPendingAction() } },
                text = {
                    Text(infoDialogText(action.detail))
                },
            )
        }

        else -> Unit
    }
}

@Composable
fun ForegroundAlertSnackbar(
    notifVm: NotificationCenterViewModel,
    hostState: SnackbarHostState?,
    windowFocused: Boolean,
) {
    // Without a host, no alerts are collected at all.
    if (hostState == null) return
    val actionLabel = stringResource(Res.string.notification_snackbar_action)
    // Alerts are only surfaced while the window has focus.
    LaunchedEffect(hostState, windowFocused) {
        // The effect restarts when focus changes, so losing focus also cancels any collection and
        // snackbar in progress.
        if (!windowFocused) return@LaunchedEffect
        // collectLatest cancels the snackbar still showing when a newer alert arrives, so
        // openAlert and markAlertSurfaced never run for the replaced alert.
        notifVm.alertToSurface.filterNotNull().collectLatest { alert ->
            val result =
                hostState.showSnackbar(
                    message = alert.message,
                    actionLabel = actionLabel,
                )
            if (result == SnackbarResult.ActionPerformed) {
                notifVm.openAlert(alert)
            }
            // Runs whether the action was tapped or the snackbar was dismissed or timed out.
            notifVm.markAlertSurfaced(alert)
        }
    }
}

private fun feedsOf(state: State<List<Feeds>>): List<Feeds> = state.value
