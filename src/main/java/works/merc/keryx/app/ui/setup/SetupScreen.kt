/*
 * Renders the first-run setup screen, where the user picks local-only storage or one of the cloud
 * backends offered by an injected SetupController, and calls onComplete only through the
 * controller's success callbacks. The controller's phase, connectingType and canCancelConnect
 * flows drive which buttons are enabled and what status appears under the cards. Backends that
 * need a server address go through a server dialog first, and its request is passed into connect.
 * A confirm dialog guards cancelling an in-flight connect.
 */
package works.merc.keryx.app.ui.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.platform.VerticalScrollbarIfNeeded
import works.merc.keryx.app.presentation.setup.SetupController
import works.merc.keryx.app.presentation.setup.SetupPhase
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_abort
import works.merc.keryx.app.resources.nextcloud_login_waiting
import works.merc.keryx.app.resources.setup_abort_connect_confirm_body
import works.merc.keryx.app.resources.setup_abort_connect_confirm_title
import works.merc.keryx.app.resources.setup_auth_failed
import works.merc.keryx.app.resources.setup_choose_mode
import works.merc.keryx.app.resources.setup_cloud_sync_section_desc
import works.merc.keryx.app.resources.setup_cloud_sync_section_title
import works.merc.keryx.app.resources.setup_connecting
import works.merc.keryx.app.resources.setup_dropbox
import works.merc.keryx.app.resources.setup_google_drive
import works.merc.keryx.app.resources.setup_local_desc
import works.merc.keryx.app.resources.setup_local_only
import works.merc.keryx.app.resources.setup_nextcloud
import works.merc.keryx.app.resources.setup_onedrive
import works.merc.keryx.app.resources.setup_title
import works.merc.keryx.app.ui.common.FlatTonalButton
import works.merc.keryx.app.ui.common.KeryxConfirmDialog
import works.merc.keryx.app.ui.common.KeryxRaisedSurface
import works.merc.keryx.app.ui.settings.NextcloudServerDialog

/**
 * Caps the width of both option cards, so they stay the same width on wide windows.
 */
private val SETUP_CARD_MAX_WIDTH = 420.dp

/**
 * An exhaustive when with no else branch, so adding a CloudStorageType constant without a setup
 * label here fails to compile.
 */
private fun CloudStorageType.setupTitle(): StringResource = when (this) {
    CloudStorageType.DROPBOX -> Res.string.setup_dropbox
    CloudStorageType.GOOGLE_DRIVE -> Res.string.setup_google_drive
    CloudStorageType.ONEDRIVE -> Res.string.setup_onedrive
    CloudStorageType.NEXTCLOUD -> Res.string.setup_nextcloud
}

/**
 * The screen never invokes onComplete itself. It hands onComplete to chooseLocalOnly or connect,
 * and the controller decides when setup is finished.
 */
@Composable
fun SetupScreen(onComplete: () -> Unit) {
    val controller: SetupController = koinInject()
    // Plain remember, so an open abort dialog is lost when the activity is recreated, unlike the
    // server dialog below.
    val showAbortConfirmDialog = remember { mutableStateOf(false) }
    // Holds the id string rather than the enum, so rememberSaveable can store it in saved state.
    // The dialog is cleared by setting it back to null, on dismiss or just before connecting.
    var serverUrlDialogTypeId by rememberSaveable { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition. The server dialog is shown only when this yields a type.
    val serverUrlDialogType = CloudStorageType.fromId(serverUrlDialogTypeId)
    // Each collectAsState subscription triggers recomposition when its controller flow emits.
    val phase by controller.phase.collectAsState()
    val canCancelConnect by controller.canCancelConnect.collectAsState()
    val connectingType by controller.connectingType.collectAsState()
    val scrollState = rememberScrollState()

    // safeDrawingPadding keeps the content out of system bars and cutouts. The Box lets the
    // scrollbar sit alongside the scrolling Column.
    Box(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = stringResource(Res.string.setup_title),
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(Res.string.setup_choose_mode),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))

            // Local-only card
            SetupOptionCard(
                title = stringResource(Res.string.setup_local_only),
                description = stringResource(Res.string.setup_local_desc)
            ) {
                // Disabled during CONNECTING, so the user cannot switch to local-only while a
                // cloud connect is in flight.
                FlatTonalButton(
                    onClick = { controller.chooseLocalOnly(onComplete) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = phase != SetupPhase.CONNECTING
                ) {
                    Text(stringResource(Res.string.setup_local_only))
                }
            }

            // Cloud sync card — hidden entirely when no cloud types are available.
            if (controller.availableCloudTypes.isNotEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                SetupOptionCard(
                    title = stringResource(Res.string.setup_cloud_sync_section_title),
                    description = stringResource(Res.string.setup_cloud_sync_section_desc)
                ) {
                    // Buttons follow the order of availableCloudTypes. The index is used only to
                    // place spacers between buttons.
                    controller.availableCloudTypes.forEachIndexed { index, type ->
                        FlatTonalButton(
                            onClick = {
                                if (type.requiresServerUrl) {
                                    // Open a dialog to collect the server address first.
                                    serverUrlDialogTypeId = type.id
                                } else {
                                    // Backends without a server URL connect immediately with no
                                    // extra input.
                                    controller.connect(connectorType = type, onSuccess = onComplete)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = phase != SetupPhase.CONNECTING
                        ) {
                            // Uses the exhaustive mapping above to pick each button's label.
                            Text(stringResource(type.setupTitle()))
                        }
                        // Skips the spacer after the last button, so three types get two spacers
                        // and one type gets none.
                        if (index != controller.availableCloudTypes.lastIndex) {
                            Spacer(modifier = Modifier.height(8.dp))
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Status area below the cards. Only CONNECTING and ERROR add content.
            when (phase) {
                SetupPhase.CONNECTING -> {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(8.dp))
                    // The safe call plus == true treats a null connectingType as false, so it
                    // falls back to the generic connecting message. Backends that need a server
                    // URL get the login-waiting message instead.
                    val connectedMessage = if (connectingType?.requiresServerUrl == true) {
                        Res.string.nextcloud_login_waiting
                    } else {
                        Res.string.setup_connecting
                    }
                    Text(
                        text = stringResource(connectedMessage),
                        textAlign = TextAlign.Center
                    )
                    // The cancel button is only shown while canCancelConnect is true.
                    if (canCancelConnect) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // This tap only opens the confirmation. Cancellation itself happens in
                        // onConfirm below.
                        FlatTonalButton(
                            onClick = { showAbortConfirmDialog.value = true }
                        ) {
                            Text(stringResource(Res.string.common_abort))
                        }
                    }
                }
                // Buttons are enabled again in this phase because it is not CONNECTING, so the
                // user can retry any option.
                SetupPhase.ERROR -> {
                    Text(
                        text = stringResource(Res.string.setup_auth_failed),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Adds nothing. The user acts through the cards.
                SetupPhase.IDLE -> { /* Show cards above */ }
            }
        }
        // Shares scrollState with the Column, so the scrollbar tracks the same scroll position.
        VerticalScrollbarIfNeeded(scrollState)
    }

    // Server URL dialog for backends that require a server address
    serverUrlDialogType?.let { type ->
        NextcloudServerDialog(
            initialUrl = "",
            onDismiss = { serverUrlDialogTypeId = null },
            onConfirmed = { request ->
                serverUrlDialogTypeId = null
                controller.connect(
                    connectorType = type,
                    request = request,
                    onSuccess = onComplete
                )
            }
        )
    }

    // Shown while the flag is set. Confirming or dismissing clears it.
    if (showAbortConfirmDialog.value) {
        val title = stringResource(Res.string.setup_abort_connect_confirm_title)
        val body = stringResource(Res.string.setup_abort_connect_confirm_body)
        val abortLabel = stringResource(Res.string.common_abort)
        // Keyed on controller, so the same lambda instance is reused across recompositions until
        // the controller changes. It cancels first, then hides the dialog.
        val onConfirm = remember(controller) {
            {
                controller.cancelConnect()
                showAbortConfirmDialog.value = false
            }
        }
        // Needs no key, because it captures only the remembered MutableState object, which stays
        // the same for the life of this composition.
        val onDismissDialog = remember {
            { showAbortConfirmDialog.value = false }
        }
        KeryxConfirmDialog(
            title = title,
            body = body,
            confirmLabel = abortLabel,
            onConfirm = onConfirm,
            onDismiss = onDismissDialog,
        )
    }
}

/**
 * Titled option card — used for the local-only and cloud-sync groups on the setup screen.
 * Renders a centered title + description header followed by an arbitrary action slot
 * (typically one or more [FlatTonalButton]).
 */
@Composable
private fun SetupOptionCard(
    title: String,
    description: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // The width cap lets a card shrink on narrow screens but never grow past SETUP_CARD_MAX_WIDTH.
    KeryxRaisedSurface(
        modifier = Modifier.widthIn(max = SETUP_CARD_MAX_WIDTH)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The action slot runs in the padded column, below the header and its 12 dp gap.
            // Children using fillMaxWidth therefore span the card's inner width.
            content()
        }
    }
}
