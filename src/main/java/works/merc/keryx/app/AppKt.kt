/*
 * Root composable that wires injected controllers into the theme, the first-screen choice and the
 * app-level dialogs. The repository's local settings drive the theme scale and mode. OPML
 * transfers, notification actions and the menu all send Settings requests into
 * SettingsOpenRequests. A single effect releases those requests against the current screen and
 * turns each one into a tab, a request token and a visible Settings dialog. Each navigation also
 * copies the current screen into the menu controller.
 */
package works.merc.keryx.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import org.koin.compose.koinInject
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.CloudStorageAvailability
import works.merc.keryx.app.domain.SettingsRepository
import works.merc.keryx.app.presentation.settings.shouldPresentOpmlRequest
import works.merc.keryx.app.presentation.settings.OpmlTransferController
import works.merc.keryx.app.presentation.settings.PreferencesController
import works.merc.keryx.app.ui.home.HomeScreen
import works.merc.keryx.app.ui.home.NotificationCenterViewModel
import works.merc.keryx.app.ui.menu.MenuCommand
import works.merc.keryx.app.ui.menu.MenuController
import works.merc.keryx.app.ui.navigation.Screen
import works.merc.keryx.app.ui.navigation.SettingsOpenRequests
import works.merc.keryx.app.ui.navigation.rememberNavigator
import works.merc.keryx.app.ui.settings.AboutDialog
import works.merc.keryx.app.ui.settings.NotificationPermissionDialog
import works.merc.keryx.app.ui.settings.rememberNotificationPermissionPrompt
import works.merc.keryx.app.ui.settings.SettingsDialog
import works.merc.keryx.app.ui.setup.SetupScreen
import works.merc.keryx.app.ui.theme.KeryxTheme

@Composable
fun App() {
    val settingsRepository: SettingsRepository = koinInject()
    val menuController: MenuController = koinInject()
    val settings by settingsRepository.localSettings.collectAsState()

    KeryxTheme(
        themeMode = settings.themeMode,
        fontSizeScale = settings.fontSizeScale.toFloat(),
    ) {
        // Both values are remembered without keys, so they are read once when App enters
        // composition and later changes do not alter the first screen.
        val setupComplete = remember { settingsRepository.isSetupComplete() }
        val cloudStorageAvailable = remember { CloudStorageAvailability.available.isNotEmpty() }

        // Setup is shown only when setup is incomplete and some cloud storage is available; for
        // example, with setup incomplete and no storage the app starts on Home.
        val navigator =
            rememberNavigator(
                initialScreen = if (setupComplete || !cloudStorageAvailable) Screen.Home else Screen.Setup,
            )
        // Setup is skipped when no cloud storage is available; clear the stored sync account.
        if (!setupComplete && !cloudStorageAvailable) {
            // Keyed on Unit, so this runs once while the branch is composed; flush follows the
            // mutation so the cleared value is persisted.
            LaunchedEffect(Unit) {
                settingsRepository.mutateLocalSettings { it.copy(cloudStorageType = "") }
                settingsRepository.flush()
            }
        }

        // Runs again on every navigation, keeping the menu controller's screen in step with the
        // navigator.
        LaunchedEffect(navigator.current) {
            menuController.currentScreen.value = navigator.current
        }
        val preferencesController: PreferencesController = koinInject()
        val notificationPermissionPrompt =
            rememberNotificationPermissionPrompt { enabled ->
                preferencesController.setNotificationEnabled(enabled)
            }
        // Keyed only on the screen, so notificationEnabled is read when Home is entered; toggling
        // the setting while on Home does not re-run this.
        LaunchedEffect(navigator.current) {
            if (navigator.current == Screen.Home) {
                notificationPermissionPrompt.onHomeShown(settings.notificationEnabled)
            }
        }
        if (navigator.current == Screen.Home && notificationPermissionPrompt.explanationVisible) {
            NotificationPermissionDialog(
                onAllow = notificationPermissionPrompt::onAllow,
                onNotNow = notificationPermissionPrompt::onNotNow,
            )
        }

        var showAbout by rememberSaveable { mutableStateOf(false) }
        var showSettings by rememberSaveable { mutableStateOf(false) }
        var settingsInitialTab by rememberSaveable { mutableStateOf<String?>(null) }
        // Incremented on every released request, so SettingsDialog can tell a new request apart
        // even when the tab id repeats or the dialog is already open.
        var settingsTabRequestToken by rememberSaveable { mutableStateOf(0) }
        val settingsOpenRequests: SettingsOpenRequests = koinInject()
        val pendingSettingsOpenRequest by settingsOpenRequests.pending.collectAsState()

        // Keying on both the pending request and the screen retries the release after navigation,
        // not only when a new request arrives; a null release leaves the dialog state untouched.
        LaunchedEffect(pendingSettingsOpenRequest, navigator.current) {
            val request = settingsOpenRequests.release(navigator.current) ?: return@LaunchedEffect
            settingsInitialTab = request.tabId
            settingsTabRequestToken += 1
            showSettings = true
        }
        // A pending OPML transfer opens the Settings "data" tab.
        val opmlTransferController: OpmlTransferController = koinInject()
        val pendingOpmlRequest by opmlTransferController.pendingRequest.collectAsState()
        val opmlOperationBusy by opmlTransferController.busy.collectAsState()
        // shouldPresentOpmlRequest decides from both values; keying on busy re-checks the request
        // when an operation finishes.
        LaunchedEffect(pendingOpmlRequest, opmlOperationBusy) {
            if (shouldPresentOpmlRequest(pendingOpmlRequest, opmlOperationBusy)) {
                settingsOpenRequests.request("data")
            }
        }

        // Notification actions that target a Settings tab open it and clear the pending action.
        val notificationCenterViewModel: NotificationCenterViewModel = koinInject()
        val pendingNotificationAction by
            notificationCenterViewModel.pendingAction.collectAsState()
        // Only ShowSettingsTab actions are consumed here; any other action stays pending for other
        // collectors.
        LaunchedEffect(pendingNotificationAction) {
            val action = pendingNotificationAction?.action
            if (action is AppNotificationAction.ShowSettingsTab) {
                settingsOpenRequests.request(action.tabId)
                notificationCenterViewModel.clearPendingAction()
            }
        }

        // Collects for as long as App is composed and reads navigator.current when each command
        // arrives; a null tab asks for Settings without a specific tab.
        LaunchedEffect(Unit) {
            menuController.commands.collect { command ->
                when (command) {
                    MenuCommand.About -> showAbout = true
                    MenuCommand.OpenSettings ->
                        settingsOpenRequests.requestIfReachable(null, navigator.current)
                    else -> Unit
                }
            }
        }

        Surface(modifier = Modifier.fillMaxSize()) {
            // Setup's onComplete calls replace rather than a push.
            when (navigator.current) {
                Screen.Setup ->
                    SetupScreen(
                        onComplete = {
                            navigator.replace(Screen.Home)
                        },
                    )
                Screen.Home -> HomeScreen()
            }
            if (showAbout) {
                AboutDialog(onDismiss = { showAbout = false })
            }
            // The dialog gets the same prompt instance that drives the Home permission dialog, so
            // both share its state.
            if (showSettings) {
                SettingsDialog(
                    onDismiss = { showSettings = false },
                    permissionPrompt = notificationPermissionPrompt,
                    initialTabId = settingsInitialTab,
                    tabRequestToken = settingsTabRequestToken,
                )
            }
        }
    }
}
