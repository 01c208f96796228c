/*
 * Suspends while it reads the model's stored server URL, then sets the dialog state to a reconnect
 * request for the given type. A null URL becomes empty text.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.runtime.MutableState

import works.merc.keryx.app.core.CloudStorageType

/**
 * Loads the stored server URL, then shows the reconnect dialog with it.
 */
internal suspend fun askReconnectServer(
    type: CloudStorageType,
    model: SettingsViewModel,
    serverDialog: MutableState<ServerDialogRequest?>,
) {
    serverDialog.value =
        ServerDialogRequest(type, ServerDialogKind.RECONNECT, model.reconnectServerUrl() ?: "")
}
