/*
 * Shows a dialog where the user enters a Nextcloud server address, which is checked before it is
 * passed on as a CloudConnectRequest. NextcloudServerDialog owns the state: it builds a
 * NextcloudServerController around the probe and collects its state. It then passes the url, the
 * checking flag and the error down to NextcloudServerDialogContent, which draws the field and a
 * status line. Edits flow back through the controller's setUrl. Confirming, from the button or the
 * keyboard's Done key, hands controller.submit to a check gate, and the gate is closed before
 * either callback reaches the caller.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.core.ErrorKind
import works.merc.keryx.app.data.cloud.nextcloud.NextcloudServerProbe
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.presentation.settings.NextcloudServerController
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.common_cancel
import works.merc.keryx.app.resources.nextcloud_server_checking
import works.merc.keryx.app.resources.nextcloud_server_continue
import works.merc.keryx.app.resources.nextcloud_server_hint
import works.merc.keryx.app.resources.nextcloud_server_scope
import works.merc.keryx.app.resources.nextcloud_server_title
import works.merc.keryx.app.ui.common.KeryxAlertDialog
import works.merc.keryx.app.ui.common.KeryxTextField
import works.merc.keryx.app.ui.common.SmallSpinner
import works.merc.keryx.app.ui.i18n.errorMessage

/**
 * Collects a Nextcloud server address.
 *
 * Validates the address with a probe ([NextcloudServerController]) before
 * handing a confirmed [CloudConnectRequest] to [onConfirmed].
 *
 * [probe] defaults to the Koin-bound [NextcloudServerProbe] and can be
 * overridden, e.g. with a stub in tests.
 */
@Composable
fun NextcloudServerDialog(
    initialUrl: String,
    onDismiss: () -> Unit,
    onConfirmed: (CloudConnectRequest) -> Unit,
    probe: NextcloudServerProbe = koinInject(),
) {
    // Survives configuration changes and process recreation: it starts at initialUrl, but after
    // recreation it holds the last typed text, which then seeds the new controller.
    var savedUrl by rememberSaveable { mutableStateOf(initialUrl) }
    // Keyed on probe only, so typing never rebuilds the controller; a different probe rebuilds it,
    // starting from savedUrl rather than initialUrl.
    val controller = remember(probe) {
        NextcloudServerController(probe::probe, initialUrl = savedUrl)
    }
    val state by controller.state.collectAsState()

    // Copies every URL change into savedUrl, so the saved value tracks the controller and a
    // rebuilt controller resumes from the latest text.
    LaunchedEffect(state.url) { savedUrl = state.url }

    val scope = rememberCoroutineScope()
    // Runs the server check in this composition's scope; closed when the
    // dialog is dismissed or a request is confirmed.
    val gate = remember(scope) { NextcloudServerCheckGate(scope) }
    // Shared by the confirm button and the keyboard's Done action, so both paths go through the
    // same gate and the same submit.
    val onConfirm = {
        gate.start(controller::submit) { request ->
            gate.close()
            // The gate is closed before the caller gets the request, just as the dismiss path
            // closes it before calling onDismiss.
            onConfirmed(request)
        }
    }
    // The confirm button's enabled state comes straight from the controller's state, so the dialog
    // adds no validation rule of its own.
    KeryxAlertDialog(
        onDismissRequest = {
            gate.close()
            onDismiss()
        },
        confirmLabel = stringResource(Res.string.nextcloud_server_continue),
        onConfirm = onConfirm,
        confirmEnabled = state.confirmEnabled,
        dismissLabel = stringResource(Res.string.common_cancel),
        title = stringResource(Res.string.nextcloud_server_title),
    ) {
        // The content gets plain values and callbacks rather than the controller, so it can be
        // shown with fixed state, such as checking set to true or a given ErrorKind.
        NextcloudServerDialogContent(
            url = state.url,
            onUrlChange = controller::setUrl,
            checking = state.checking,
            error = state.error,
            onSubmit = onConfirm,
        )
    }
}

/**
 * Body of [NextcloudServerDialog]: the server address field and a status
 * line showing the check in progress or its error.
 */
@Composable
fun NextcloudServerDialogContent(
    url: String,
    onUrlChange: (String) -> Unit,
    checking: Boolean,
    error: ErrorKind?,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester stays attached to the field across recompositions; the
    // effect below uses it once, on first composition.
    val focusRequester = remember { FocusRequester() }

    Column(modifier, horizontalAlignment = Alignment.Start) {
        Text(
            stringResource(Res.string.nextcloud_server_scope),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))

        // The field shows url and sends each edit to onUrlChange, so it keeps no text state of its
        // own; any non-null error marks it as an error, and the Uri keyboard has autocorrect
        // turned off.
        KeryxTextField(
            value = url,
            onValueChange = onUrlChange,
            label = stringResource(Res.string.nextcloud_server_hint),
            singleLine = true,
            isError = error != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Done,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
        )
        // Focus the field when the dialog opens.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }

        // A minimum-height status slot under the field, so switching between
        // "Checking...", the localized error, or nothing keeps the layout steady.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .heightIn(min = 20.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Checking takes precedence, so an error from an earlier attempt stays hidden while a
            // new check runs; with neither set, the box stays empty at its 20dp minimum height.
            when {
                checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                    SmallSpinner(size = 14.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(Res.string.nextcloud_server_checking),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // The ErrorKind is turned into localized text by errorMessage and drawn in the
                // theme's error color.
                error != null -> Text(
                    errorMessage(error),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
