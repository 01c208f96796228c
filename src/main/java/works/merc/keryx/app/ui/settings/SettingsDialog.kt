/*
 * Builds the settings dialog by assembling a tab list, tracking which tab is selected and
 * rendering each tab's content by its id. Tabs for cloud sync and updates appear only when the
 * view model reports cloud types or the platform supports self-update checks. One
 * SettingsViewModel from the current Koin scope is shared by every tab's content. The selected id
 * survives recomposition and saved-state restore, and is re-derived from the requested tab
 * whenever the caller changes the request token.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.currentKoinScope
import works.merc.keryx.app.platform.selfUpdateCheckSupported
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.settings_cloud_sync
import works.merc.keryx.app.resources.settings_tab_data
import works.merc.keryx.app.resources.settings_tab_general
import works.merc.keryx.app.resources.settings_tab_notifications
import works.merc.keryx.app.resources.settings_title
import works.merc.keryx.app.resources.settings_updates
import works.merc.keryx.app.ui.common.KeryxDialogTab
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.common.KeryxTabDialog

/**
 * Tab ids are matched by string both when building the tab list and in the content `when`, so an
 * id must be identical in both places.
 */
const val SETTINGS_TAB_DATA = "data"

const val SETTINGS_TAB_GENERAL = "general"

const val SETTINGS_TAB_NOTIFICATIONS = "notifications"

/**
 * Settings dialog. Tabs: General, Notifications, Cloud Sync (optional, based on discovered
 * providers), Data, Updates (only when self-update checks are supported).
 */
@Composable
fun SettingsDialog(
    onDismiss: () -> Unit,
    permissionPrompt: NotificationPermissionPrompt,
    initialTabId: String? = null,
    tabRequestToken: Int = 0,
) {
    val scope = currentKoinScope()
    // Keyed on the scope, so the view model is looked up once per Koin scope rather than on every
    // recomposition.
    val model = remember(scope) { scope.get<SettingsViewModel>() }

    val tabs = buildList {
        add(KeryxDialogTab(SETTINGS_TAB_GENERAL, stringResource(Res.string.settings_tab_general), KeryxIcons.tune))
        add(KeryxDialogTab(SETTINGS_TAB_NOTIFICATIONS, stringResource(Res.string.settings_tab_notifications), KeryxIcons.notifications))
        // With an empty availableCloudTypes the cloud tab is left out, so a request for
        // "cloud_sync" resolves to null.
        if (model.availableCloudTypes.isNotEmpty()) {
            add(KeryxDialogTab("cloud_sync", stringResource(Res.string.settings_cloud_sync), KeryxIcons.cloud))
        }
        add(KeryxDialogTab(SETTINGS_TAB_DATA, stringResource(Res.string.settings_tab_data), KeryxIcons.storage))
        if (selfUpdateCheckSupported) {
            add(KeryxDialogTab("updates", stringResource(Res.string.settings_updates), KeryxIcons.update))
        }
    }

    val selectedTabId = rememberSelectedTabId(initialTabId, tabRequestToken, tabs)

    // Any tab id not matched in the `when` below renders no content.
    KeryxTabDialog(
        onDismiss = onDismiss,
        tabs = tabs,
        selectedTabId = selectedTabId.value,
        onTabSelected = remember(selectedTabId) { { id -> selectedTabId.value = id } },
        title = stringResource(Res.string.settings_title),
    ) { tabId ->
        when (tabId) {
            SETTINGS_TAB_GENERAL -> GeneralTabContent(model = model)
            SETTINGS_TAB_NOTIFICATIONS -> NotificationsTabContent(vm = model, permissionPrompt = permissionPrompt)
            "cloud_sync" -> CloudSyncTabContent(vm = model)
            SETTINGS_TAB_DATA -> DataTabContent()
            "updates" -> UpdatesTabContent()
        }
    }
}

/**
 * Returns [requestedTabId] if it is the id of one of [tabs], otherwise null.
 */
fun resolveSettingsEntry(requestedTabId: String?, tabs: List<KeryxDialogTab>): String? =
    requestedTabId?.takeIf { tabRequestedForEditing -> tabs.any { it.id == tabRequestedForEditing } }

/**
 * Saveable selected tab state; it is reset to the requested tab whenever [tabRequestToken] changes.
 */
@Composable
fun rememberSelectedTabId(
    initialTabId: String?,
    tabRequestToken: Int,
    tabs: List<KeryxDialogTab>,
): MutableState<String?> = rememberSaveable(tabRequestToken) {
    // Keying on the token means a change from 0 to 1 discards the saved selection and re-resolves
    // initialTabId, even when the id itself is unchanged, so the same tab can be requested again.
    mutableStateOf(resolveSettingsEntry(initialTabId, tabs))
}
