/*
 * Builds the cloud sync settings tab in Compose. CloudSyncTabContent collects the view model's
 * sync state flows, draws one CloudProviderRow per available provider, an optional metered-network
 * card and a sync-now button, and keeps the pending dialog as local state. Row callbacks never
 * disconnect, abort, reset or switch on their own: they set a pending value, CloudSyncDialogs
 * shows the matching dialog, and only its confirm action calls the view model and clears that
 * value. Server-based providers go through a ServerDialogRequest, whose kind decides whether the
 * entered server leads to a connect, a reconnect or a switch. cloudProviderRowStatusText and the
 * small label helpers turn that state into the text each row shows.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.MeteredSyncMode
import works.merc.keryx.app.domain.SyncPhase
import works.merc.keryx.app.platform.isTouchPrimary
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_abort
import works.merc.keryx.app.resources.menu_feed_sync_now
import works.merc.keryx.app.resources.nextcloud_login_waiting
import works.merc.keryx.app.resources.settings_cloud_abort_connect_confirm_body
import works.merc.keryx.app.resources.settings_cloud_abort_connect_confirm_title
import works.merc.keryx.app.resources.settings_cloud_disconnect_confirm_body
import works.merc.keryx.app.resources.settings_cloud_disconnect_confirm_title
import works.merc.keryx.app.resources.settings_cloud_disconnecting
import works.merc.keryx.app.resources.settings_cloud_phase_archiving
import works.merc.keryx.app.resources.settings_cloud_phase_checking
import works.merc.keryx.app.resources.settings_cloud_phase_downloading
import works.merc.keryx.app.resources.settings_cloud_phase_indexing
import works.merc.keryx.app.resources.settings_cloud_phase_merging
import works.merc.keryx.app.resources.settings_cloud_phase_preparing
import works.merc.keryx.app.resources.settings_cloud_phase_uploading
import works.merc.keryx.app.resources.settings_cloud_reconnect
import works.merc.keryx.app.resources.settings_cloud_reset
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_action
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_body
import works.merc.keryx.app.resources.settings_cloud_reset_confirm_title
import works.merc.keryx.app.resources.settings_cloud_switch_confirm_action
import works.merc.keryx.app.resources.settings_cloud_switch_confirm_body
import works.merc.keryx.app.resources.settings_cloud_switch_confirm_title
import works.merc.keryx.app.resources.settings_cloud_sync_deferred_network
import works.merc.keryx.app.resources.settings_cloud_sync_hint
import works.merc.keryx.app.resources.settings_cloud_sync_metered_always
import works.merc.keryx.app.resources.settings_cloud_sync_metered_changes_only
import works.merc.keryx.app.resources.settings_cloud_sync_metered_changes_only_hint
import works.merc.keryx.app.resources.settings_cloud_sync_metered_mode
import works.merc.keryx.app.resources.settings_cloud_sync_metered_never
import works.merc.keryx.app.resources.settings_cloud_sync_on_metered_hint
import works.merc.keryx.app.resources.settings_cloud_syncing
import works.merc.keryx.app.resources.settings_dropbox_connect
import works.merc.keryx.app.resources.settings_dropbox_disconnect
import works.merc.keryx.app.resources.settings_google_drive_connect
import works.merc.keryx.app.resources.settings_google_drive_disconnect
import works.merc.keryx.app.resources.settings_last_synced
import works.merc.keryx.app.resources.settings_nextcloud_connect
import works.merc.keryx.app.resources.settings_nextcloud_disconnect
import works.merc.keryx.app.resources.settings_onedrive_connect
import works.merc.keryx.app.resources.settings_onedrive_disconnect
import works.merc.keryx.app.resources.setup_auth_failed
import works.merc.keryx.app.ui.common.FlatButton
import works.merc.keryx.app.ui.common.FlatTonalButton
import works.merc.keryx.app.ui.common.IconButtonKind
import works.merc.keryx.app.ui.common.KeryxConfirmDialog
import works.merc.keryx.app.ui.common.KeryxIcons
import works.merc.keryx.app.ui.common.SegmentedControl
import works.merc.keryx.app.ui.common.SmallSpinner
import works.merc.keryx.app.ui.common.TooltipIconButton
import works.merc.keryx.app.ui.i18n.errorMessage

/** Alpha of the status and last-synced lines under a provider row. */
private const val CLOUD_STATUS_TEXT_ALPHA = 0.8f

/** Saves a pending server prompt as [type id, kind name, initial URL]; an empty list means none. */
internal val ServerDialogRequestSaver: Saver<ServerDialogRequest?, Any> =
    listSaver(
        save = { it?.let { r -> listOf(r.type.id, r.kind.name, r.initialUrl) } ?: emptyList() },
        restore = {
            val type = CloudStorageType.fromId(it.getOrNull(0) as String?)
            val kind = ServerDialogKind.entries.firstOrNull { k -> k.name == it.getOrNull(1) }
            val url = it.getOrNull(2) as String?
            if (type != null && kind != null && url != null) ServerDialogRequest(type, kind, url) else null
        },
    )

/**
 * Size of the glyph in icon-only buttons and of the spinner beside the abort button on touch
 * layouts; labelled buttons use 18.dp instead.
 */
private val CLOUD_ROW_ICON_SIZE = 20.dp
/**
 * Gap above the status line; it is also added to the status slot's height, so the padded text
 * still fits inside the fixed slot.
 */
private val CLOUD_STATUS_SLOT_TOP_PADDING = 2.dp

/**
 * The cloud sync tab: one row per available provider, the metered-sync settings where they
 * are supported, and the "Sync now" action.
 */
@Composable
fun CloudSyncTabContent(vm: SettingsViewModel) {
    // Each flow is collected on its own, so any change recomposes the tab with fresh values.
    // connectedType, connectingType, initialSyncingType and connectFailedType each hold one
    // provider or null, and every row compares them with its own type.
    val connectedType by vm.connectedType.collectAsState()
    val connecting by vm.connectingType.collectAsState()
    val initialSyncing by vm.initialSyncingType.collectAsState()
    val connectFailed by vm.connectFailedType.collectAsState()
    // Passed unchanged to every row; only a row that is connecting reads it, to decide whether its
    // abort button appears.
    val canCancelConnect by vm.canCancelConnect.collectAsState()
    val resetting by vm.resetting.collectAsState()
    val lastSyncedAtText by vm.lastSyncedAtText.collectAsState()
    val lastSyncError by vm.lastSyncError.collectAsState()
    // authFailed and syncDeferredForNetwork are single flags for the whole tab; below they are
    // ANDed with isConnected, so only the connected row reacts to them.
    val authFailed by vm.lastSyncAuthFailed.collectAsState()
    val syncing by vm.syncing.collectAsState()
    val syncPhase by vm.syncPhase.collectAsState()
    val disconnecting by vm.disconnecting.collectAsState()
    val canSync by vm.canSyncNow.collectAsState()
    val meteredSyncMode by vm.meteredSyncMode.collectAsState()
    val syncDeferredForNetwork by vm.syncDeferredForNetwork.collectAsState()
    // Which provider's confirmation is pending (null = none).
    var confirmDisconnect by remember { mutableStateOf<CloudStorageType?>(null) }
    // Set by a row's abort button and cleared by either button of the abort dialog.
    var confirmAbort by remember { mutableStateOf<CloudStorageType?>(null) }
    // A provider other than the connected one was picked: confirm before switching.
    var confirmSwitchTo by remember { mutableStateOf<CloudStorageType?>(null) }
    // A plain flag with no provider type, because reset is only offered on the connected row.
    var askResetCloudData by remember { mutableStateOf(false) }
    // The pending server URL prompt; survives configuration changes.
    val serverDialog = rememberSaveable(stateSaver = ServerDialogRequestSaver) {
        // Starts with no prompt on first composition. After a restore, the saver yields null if
        // any saved field is missing or unknown, so the prompt is simply not shown again.
        mutableStateOf<ServerDialogRequest?>(null)
    }
    var askingServer by serverDialog
    // Coroutine scope tied to this composable; its jobs are cancelled when the tab leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Guards the reconnect prompt against a double tap.
    var syncJob by remember { mutableStateOf<Job?>(null) }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Read once into a local val, which the row lambdas capture; each recomposition builds new
        // lambdas that hold the value current at that time.
        val connected = connectedType
        Text(
            text = stringResource(Res.string.settings_cloud_sync_hint),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))

        SettingsCard {
            // Rows follow the order of availableCloudTypes; a 4.dp spacer goes between consecutive
            // rows, with none before the first.
            vm.availableCloudTypes.forEachIndexed { index, type ->
                if (index > 0) Spacer(Modifier.height(4.dp))

                // Each of these states holds a single nullable type, so at most one row matches
                // each one. Example: when connected is ONEDRIVE, only the ONEDRIVE row gets the
                // reset and disconnect actions.
                val isConnected = connected == type
                val isConnecting = connecting == type
                // Connecting is offered only while nothing else is connecting, syncing initially
                // or disconnecting.
                val idleEnabled = connecting == null && initialSyncing == null && !disconnecting
                // Disconnecting stays possible during an initial sync. Connect, reset and
                // reconnect use idleEnabled instead, which also waits for that sync to finish.
                val leaveEnabled = connecting == null && !disconnecting
                val isFailed = connectFailed == type
                // The last-synced text and the sync error belong to the connected provider, so
                // every other row gets null and shows neither.
                val syncedAt = if (isConnected) lastSyncedAtText else null
                val error = if (isConnected) lastSyncError?.errorMessage() else null

                CloudProviderRow(
                    type = type,
                    connected = isConnected,
                    connecting = isConnecting,
                    canCancel = canCancelConnect,
                    idleEnabled = idleEnabled,
                    failed = isFailed,
                    leaveEnabled = leaveEnabled,
                    lastSyncedAtText = syncedAt,
                    lastSyncErrorText = error,
                    authFailed = isConnected && authFailed,
                    deferredForNetwork = isConnected && syncDeferredForNetwork,
                    resetting = resetting,
                    statusText = cloudProviderRowStatusText(
                        type = type,
                        connectedType = connected,
                        disconnecting = disconnecting,
                        syncing = syncing,
                        syncPhase = syncPhase,
                        connectingType = connecting,
                    ),
                    onSelect = {
                        if (connected != null) {
                            // With a provider already connected, picking another goes through the
                            // switch confirmation instead of connecting at once; the current
                            // connection is left as it is here.
                            confirmSwitchTo = type
                        } else if (type.requiresServerUrl) {
                            // Server-based providers ask for the server first.
                            askingServer = ServerDialogRequest(type, ServerDialogKind.CONNECT, "")
                        } else {
                            // No server is needed, so the view model starts connecting right away;
                            // from then on the row shows its connecting state based on
                            // connectingType.
                            vm.connect(type)
                        }
                    },
                    onCancel = { confirmAbort = type },
                    onDisconnect = { confirmDisconnect = type },
                    onResetCloudData = { askResetCloudData = true },
                    onReconnect = {
                        if (!type.requiresServerUrl) {
                            // Providers without a server URL reconnect directly;
                            // return@CloudProviderRow leaves only this lambda.
                            vm.reconnect()
                            return@CloudProviderRow
                        }

                        if (syncJob?.isActive != true) {
                            // The job only sets the pending prompt. While it is still active, a
                            // second tap does not launch another one.
                            syncJob = scope.launch {
                                // The RECONNECT kind makes the prompt's confirm call vm.reconnect
                                // with the entered server rather than connect.
                                askReconnectServer(type, vm, serverDialog)
                            }
                        }
                    },
                )
            }
        }

        // The metered card is shown only where the view model reports the setting as supported.
        // The selected mode is read from meteredSyncMode and written back through
        // setMeteredSyncMode.
        if (vm.meteredSettingSupported) {
            Spacer(Modifier.height(8.dp))
            SettingsCard {
                // The same text serves as the visible heading and as the label passed to
                // SegmentedControl.
                val label = stringResource(Res.string.settings_cloud_sync_metered_mode)
                Text(label, style = MaterialTheme.typography.bodyLarge)
                SegmentedControl(
                    listOf(
                        MeteredSyncMode.NEVER to stringResource(Res.string.settings_cloud_sync_metered_never),
                        MeteredSyncMode.DELTAS_ONLY to stringResource(Res.string.settings_cloud_sync_metered_changes_only),
                        MeteredSyncMode.ALWAYS to stringResource(Res.string.settings_cloud_sync_metered_always),
                    ),
                    meteredSyncMode,
                    vm::setMeteredSyncMode,
                    label,
                )
                Text(
                    text = stringResource(Res.string.settings_cloud_sync_on_metered_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = stringResource(Res.string.settings_cloud_sync_metered_changes_only_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Uses the same button helper as the rows, but with iconOnly forced off so it stays
        // labelled on touch layouts. Its spinner shows only while a sync runs and a provider is
        // connected.
        ProviderActionButton(
            label = stringResource(Res.string.menu_feed_sync_now),
            icon = KeryxIcons.cloud,
            onClick = { vm.syncNow() },
            kind = IconButtonKind.Standard,
            enabled = canSync,
            busy = syncing && connected != null,
            // Always labelled.
            iconOnly = false,
        )
    }

    // Composed after the column, outside it. It receives each pending value together with its
    // setter, so a dialog can clear its own value when it is dismissed or confirmed.
    CloudSyncDialogs(
        vm = vm,
        connectedType = connectedType,
        askingServer = askingServer,
        setAskingServer = { askingServer = it },
        confirmingDisconnect = confirmDisconnect,
        setConfirmingDisconnect = { confirmDisconnect = it },
        confirmingAbortConnect = confirmAbort,
        setConfirmingAbortConnect = { confirmAbort = it },
        confirmingResetCloudData = askResetCloudData,
        setConfirmingResetCloudData = { askResetCloudData = it },
        confirmingSwitchTo = confirmSwitchTo,
        setConfirmingSwitchTo = { confirmSwitchTo = it },
    )
}

/**
 * Every dialog the cloud sync tab can show: the server URL prompt and the disconnect, abort,
 * reset and switch confirmations.
 */
@Composable
private fun CloudSyncDialogs(
    vm: SettingsViewModel,
    connectedType: CloudStorageType?,
    askingServer: ServerDialogRequest?,
    setAskingServer: (ServerDialogRequest?) -> Unit,
    confirmingDisconnect: CloudStorageType?,
    setConfirmingDisconnect: (CloudStorageType?) -> Unit,
    confirmingAbortConnect: CloudStorageType?,
    setConfirmingAbortConnect: (CloudStorageType?) -> Unit,
    confirmingResetCloudData: Boolean,
    setConfirmingResetCloudData: (Boolean) -> Unit,
    confirmingSwitchTo: CloudStorageType?,
    setConfirmingSwitchTo: (CloudStorageType?) -> Unit,
) {
    // The prompt clears the pending request before acting. The when below reads the captured
    // request, so clearing the state does not change which action runs.
    askingServer?.let { request ->
        NextcloudServerDialog(
            initialUrl = request.initialUrl,
            onDismiss = { setAskingServer(null) },
            onConfirmed = { connectRequest ->
                setAskingServer(null)
                when (request.kind) {
                    // CONNECT comes from the connect button while nothing is connected; the
                    // entered server details are passed along with the type.
                    ServerDialogKind.CONNECT -> vm.connect(request.type, connectRequest)
                    // RECONNECT keeps the current provider, so no type is passed.
                    ServerDialogKind.RECONNECT -> vm.reconnect(connectRequest)
                    // SWITCH is reached only after the switch confirmation below has been
                    // accepted.
                    ServerDialogKind.SWITCH -> vm.switchTo(request.type, connectRequest)
                }
            },
        )
    }

    // The title names the provider, and the confirm button reuses that provider's own disconnect
    // label; both buttons close the dialog.
    confirmingDisconnect?.let { type ->
        KeryxConfirmDialog(
            title = stringResource(Res.string.settings_cloud_disconnect_confirm_title, brandLabel(type)),
            body = stringResource(Res.string.settings_cloud_disconnect_confirm_body),
            confirmLabel = stringResource(disconnectLabel(type)),
            onConfirm = {
                vm.disconnect()
                setConfirmingDisconnect(null)
            },
            onDismiss = { setConfirmingDisconnect(null) },
        )
    }
    // Confirms aborting a connection in progress. It opens from the row's abort button, which
    // appears only while cancelling is allowed.
    confirmingAbortConnect?.let { type ->
        KeryxConfirmDialog(
            title = stringResource(Res.string.settings_cloud_abort_connect_confirm_title, brandLabel(type)),
            body = stringResource(Res.string.settings_cloud_abort_connect_confirm_body),
            confirmLabel = stringResource(Res.string.common_abort),
            onConfirm = {
                vm.cancelConnect()
                setConfirmingAbortConnect(null)
            },
            onDismiss = { setConfirmingAbortConnect(null) },
        )
    }
    // Reset goes through its own dialog, styled as destructive; confirming resets the cloud data
    // and closes it.
    if (confirmingResetCloudData) {
        ResetCloudDataConfirmDialog(
            onConfirm = {
                vm.resetCloudData()
                setConfirmingResetCloudData(false)
            },
            onDismiss = { setConfirmingResetCloudData(false) },
        )
    }
    confirmingSwitchTo?.let { target ->
        // On a server-based provider, confirming goes on to the server URL prompt.
        val fromLabel = connectedType?.let(::brandLabel).orEmpty()
        KeryxConfirmDialog(
            title = stringResource(Res.string.settings_cloud_switch_confirm_title, brandLabel(target)),
            body = stringResource(Res.string.settings_cloud_switch_confirm_body, fromLabel),
            confirmLabel = stringResource(Res.string.settings_cloud_switch_confirm_action),
            onConfirm = {
                setConfirmingSwitchTo(null)
                if (target.requiresServerUrl) {
                    // A server-based target needs its server first, so the switch waits for the
                    // server prompt with kind SWITCH. Dismissing that prompt calls nothing, so the
                    // current connection stays.
                    setAskingServer(ServerDialogRequest(target, ServerDialogKind.SWITCH, ""))
                } else {
                    // Providers without a server switch at once.
                    vm.switchTo(target)
                }
            },
            onDismiss = { setConfirmingSwitchTo(null) },
        )
    }
}

/** Confirmation for resetting the cloud data, shown as destructive. */
@Composable
fun ResetCloudDataConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Holds no state of its own; the caller decides when it shows and what confirm and dismiss do.
    KeryxConfirmDialog(
        title = stringResource(Res.string.settings_cloud_reset_confirm_title),
        body = stringResource(Res.string.settings_cloud_reset_confirm_body),
        confirmLabel = stringResource(Res.string.settings_cloud_reset_confirm_action),
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        destructive = true,
    )
}

// Brand names are proper nouns, not translatable strings.
private fun brandLabel(type: CloudStorageType): String = when (type) {
    // These when expressions list every enum entry and have no else branch, so a new
    // CloudStorageType fails to compile until each helper is given a case.
    CloudStorageType.DROPBOX -> "Dropbox"
    CloudStorageType.GOOGLE_DRIVE -> "Google Drive"
    CloudStorageType.ONEDRIVE -> "OneDrive"
    CloudStorageType.NEXTCLOUD -> "Nextcloud"
}

/**
 * String resource for the connect button of each provider.
 */
private fun connectLabel(type: CloudStorageType): StringResource = when (type) {
    CloudStorageType.DROPBOX -> Res.string.settings_dropbox_connect
    CloudStorageType.GOOGLE_DRIVE -> Res.string.settings_google_drive_connect
    CloudStorageType.ONEDRIVE -> Res.string.settings_onedrive_connect
    CloudStorageType.NEXTCLOUD -> Res.string.settings_nextcloud_connect
}

/**
 * Also serves as the confirm label of the disconnect dialog, so the button and the dialog use the
 * same wording.
 */
private fun disconnectLabel(type: CloudStorageType): StringResource = when (type) {
    CloudStorageType.DROPBOX -> Res.string.settings_dropbox_disconnect
    CloudStorageType.GOOGLE_DRIVE -> Res.string.settings_google_drive_disconnect
    CloudStorageType.ONEDRIVE -> Res.string.settings_onedrive_disconnect
    CloudStorageType.NEXTCLOUD -> Res.string.settings_nextcloud_disconnect
}

/** An action button that is an icon with a tooltip when [iconOnly], else a labelled flat button. */
@Composable
private fun ProviderActionButton(
    label: String,
    icon: DrawableResource,
    onClick: () -> Unit,
    kind: IconButtonKind,
    enabled: Boolean = true,
    busy: Boolean = false,
    iconOnly: Boolean = isTouchPrimary(),
) {
    // Icon-only buttons use the row icon size; labelled buttons get a slightly smaller 18.dp glyph
    // next to their text.
    val glyphSize = if (iconOnly) CLOUD_ROW_ICON_SIZE else 18.dp
    // The content description is set only when no text is visible, so assistive technology gets
    // the label once and not twice.
    val glyph: @Composable () -> Unit = {
        BusyGlyph(
            busy = busy,
            icon = icon,
            size = glyphSize,
            spinnerColor = LocalContentColor.current,
            contentDescription = if (iconOnly) label else null,
        )
    }
    // In icon-only mode the label becomes the tooltip; the return skips the labelled variants.
    if (iconOnly) {
        TooltipIconButton(
            label,
            onClick,
            enabled = enabled,
            kind = kind,
            content = glyph,
        )
        return
    }
    val labelled: @Composable () -> Unit = { GlyphLabel(label, glyph) }
    // The kind picks the style: Primary gives a flat button, Destructive a destructive tonal one,
    // and Standard and Secondary a plain tonal one. Example: reset is Destructive and disconnect
    // is Secondary.
    when (kind) {
        IconButtonKind.Primary -> FlatButton(onClick, enabled = enabled, content = labelled)
        IconButtonKind.Destructive ->
            FlatTonalButton(onClick, enabled = enabled, destructive = true, content = labelled)
        IconButtonKind.Standard, IconButtonKind.Secondary ->
            FlatTonalButton(onClick, enabled = enabled, content = labelled)
    }
}

/**
 * Maps the sync phase to its status text; IDLE during a sync falls back to the generic syncing
 * text.
 */
@Composable
private fun statusText(phase: SyncPhase): String = when (phase) {
    SyncPhase.IDLE -> stringResource(Res.string.settings_cloud_syncing)
    SyncPhase.CHECKING -> stringResource(Res.string.settings_cloud_phase_checking)
    SyncPhase.DOWNLOADING -> stringResource(Res.string.settings_cloud_phase_downloading)
    SyncPhase.MERGING -> stringResource(Res.string.settings_cloud_phase_merging)
    SyncPhase.INDEXING -> stringResource(Res.string.settings_cloud_phase_indexing)
    SyncPhase.PREPARING -> stringResource(Res.string.settings_cloud_phase_preparing)
    SyncPhase.UPLOADING -> stringResource(Res.string.settings_cloud_phase_uploading)
    SyncPhase.ARCHIVING -> stringResource(Res.string.settings_cloud_phase_archiving)
}

/**
 * The busy line under a provider row: waiting for a server login, disconnecting, or the current
 * sync phase of the connected provider; null when there is nothing in progress.
 */
@Composable
fun cloudProviderRowStatusText(
    type: CloudStorageType,
    connectedType: CloudStorageType?,
    disconnecting: Boolean,
    syncing: Boolean,
    syncPhase: SyncPhase,
    connectingType: CloudStorageType? = null,
): String? = when {
    // The order matters. A server-based provider waiting for login shows that text even though it
    // is not connected. Any other row that is not connected gets null before disconnecting or
    // syncing is checked. Example: connectedType NEXTCLOUD with syncing true and phase UPLOADING
    // gives the uploading text; if disconnecting is also true, it gives the disconnecting text.
    connectingType == type && type.requiresServerUrl -> stringResource(Res.string.nextcloud_login_waiting)
    connectedType != type -> null
    disconnecting -> stringResource(Res.string.settings_cloud_disconnecting)
    syncing -> statusText(syncPhase)
    else -> null
}

/**
 * Exactly one action set is shown per row: the connected row gets reconnect or reset plus
 * disconnect, a connecting row that can be cancelled gets abort, and every other row gets connect.
 */
@Composable
fun CloudProviderRow(
    type: CloudStorageType,
    connected: Boolean,
    connecting: Boolean,
    canCancel: Boolean,
    idleEnabled: Boolean,
    failed: Boolean,
    leaveEnabled: Boolean = idleEnabled,
    lastSyncedAtText: String? = null,
    lastSyncErrorText: String? = null,
    statusText: String? = null,
    authFailed: Boolean = false,
    resetting: Boolean = false,
    deferredForNetwork: Boolean = false,
    iconOnly: Boolean = isTouchPrimary(),
    onSelect: () -> Unit,
    onCancel: () -> Unit,
    onDisconnect: () -> Unit,
    onResetCloudData: () -> Unit,
    onReconnect: () -> Unit,
) {
    // A connected row sits on the secondary container, so its text and spinners use that
    // container's on-color.
    val contentColor = if (connected) {
        MaterialTheme.colorScheme.onSecondaryContainer
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    val density = LocalDensity.current
    val lineHeight = MaterialTheme.typography.labelSmall.lineHeight
    // Fixed height for the status slot, so the row keeps its size whether a status is shown or not.
    val statusSlotHeight = remember(density, lineHeight) {
        // One labelSmall line converted to dp, plus the top padding. It is remembered until
        // density or line height change, for example when the font scale changes.
        with(density) { lineHeight.toDp() } + CLOUD_STATUS_SLOT_TOP_PADDING
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .background(if (connected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name all the width the actions leave, so a long name ellipsizes
            // instead of pushing the buttons off the row.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = brandLabel(type),
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (connected) {
                // A running reset disables every action of the connected row, disconnect included.
                val actionEnabled = idleEnabled && !resetting
                val leaveActionEnabled = leaveEnabled && !resetting
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A lost authorization replaces the reset action with a reconnect.
                    if (authFailed) {
                        // Reconnect is styled Primary and shows no spinner; like reset, it is
                        // enabled only when idle and not resetting.
                        ProviderActionButton(
                            label = stringResource(Res.string.settings_cloud_reconnect),
                            icon = KeryxIcons.refresh,
                            onClick = onReconnect,
                            kind = IconButtonKind.Primary,
                            enabled = actionEnabled,
                            iconOnly = iconOnly,
                        )
                    } else {
                        // The reset button shows its spinner while resetting and is disabled for
                        // that same time.
                        ProviderActionButton(
                            label = stringResource(Res.string.settings_cloud_reset),
                            icon = KeryxIcons.delete,
                            onClick = onResetCloudData,
                            kind = IconButtonKind.Destructive,
                            enabled = actionEnabled,
                            busy = resetting,
                            iconOnly = iconOnly,
                        )
                    }
                    ProviderActionButton(
                        label = stringResource(disconnectLabel(type)),
                        icon = KeryxIcons.linkOff,
                        onClick = onDisconnect,
                        kind = IconButtonKind.Secondary,
                        enabled = leaveActionEnabled,
                        iconOnly = iconOnly,
                    )
                }
            } else if (connecting && canCancel) {
                // Abort appears only while connecting and while cancelling is allowed. Otherwise a
                // connecting row falls through to the connect button, which shows busy and is
                // disabled, because idleEnabled is false while connecting.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // On touch layouts the abort glyph is not busy, so a separate spinner stands
                    // beside it; labelled layouts show the busy state inside the abort button
                    // itself.
                    if (iconOnly) {
                        SmallSpinner(CLOUD_ROW_ICON_SIZE, LocalContentColor.current)
                    }
                    ProviderActionButton(
                        label = stringResource(Res.string.common_abort),
                        icon = KeryxIcons.closeOutlined,
                        onClick = onCancel,
                        kind = IconButtonKind.Secondary,
                        busy = !iconOnly,
                        iconOnly = iconOnly,
                    )
                }
            } else {
                // Connect is disabled while any provider connects, syncs for the first time or
                // disconnects, and while a reset runs.
                ProviderActionButton(
                    label = stringResource(connectLabel(type)),
                    icon = KeryxIcons.link,
                    onClick = onSelect,
                    kind = IconButtonKind.Primary,
                    enabled = idleEnabled && !resetting,
                    busy = connecting,
                    iconOnly = iconOnly,
                )
            }
        }
        // The slot always takes its full height. A status text takes precedence over the
        // last-synced line, and the slot stays empty when both are null.
        Box(Modifier.height(statusSlotHeight)) {
            if (statusText != null) {
                Row(
                    modifier = Modifier.padding(top = CLOUD_STATUS_SLOT_TOP_PADDING),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SmallSpinner(12.dp, contentColor)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = statusText,
                        color = contentColor.copy(alpha = CLOUD_STATUS_TEXT_ALPHA),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else if (lastSyncedAtText != null) {
                Text(
                    text = stringResource(Res.string.settings_last_synced, lastSyncedAtText),
                    modifier = Modifier.padding(top = CLOUD_STATUS_SLOT_TOP_PADDING),
                    color = contentColor.copy(alpha = CLOUD_STATUS_TEXT_ALPHA),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Only the connected row can get this flag, and the line is shown below the status slot.
        if (deferredForNetwork) {
            Text(
                text = stringResource(Res.string.settings_cloud_sync_deferred_network),
                modifier = Modifier.padding(bottom = 4.dp),
                color = contentColor.copy(alpha = CLOUD_STATUS_TEXT_ALPHA),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The sync error wins; otherwise a failed connect shows the generic auth failure.
        val errorText = lastSyncErrorText ?: stringResource(Res.string.setup_auth_failed).takeIf { failed }
        // Errors use the theme's error color, and unlike the status line they are not limited to
        // one line.
        errorText?.let {
            Text(
                text = it,
                modifier = Modifier.padding(bottom = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
