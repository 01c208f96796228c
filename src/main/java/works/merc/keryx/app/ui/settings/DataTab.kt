/*
 * The Data tab: OPML import and export through the system's document dialogs. A transfer asked for
 * elsewhere (a menu) and waiting in the controller starts when the tab shows; the outcome stays
 * below the rows.
 */
package works.merc.keryx.app.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.domain.OpmlImportResult
import works.merc.keryx.app.presentation.settings.OpmlTransferController
import works.merc.keryx.app.presentation.settings.OpmlTransferRequest
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.settings_data_management
import works.merc.keryx.app.resources.settings_export_error
import works.merc.keryx.app.resources.settings_export_opml
import works.merc.keryx.app.resources.settings_export_success
import works.merc.keryx.app.resources.settings_import_error
import works.merc.keryx.app.resources.settings_import_failed
import works.merc.keryx.app.resources.settings_import_opml
import works.merc.keryx.app.resources.settings_import_success

/**
 * Shows the Data tab. The controller comes from Koin and the file dialogs from
 * DefaultOpmlFileRequests unless a caller passes its own.
 */
@Composable
internal fun DataTabContent(
    transfer: OpmlTransferController = koinInject(),
    fileRequests: OpmlFileRequests = DefaultOpmlFileRequests,
) {
    // Each change of this value restarts the LaunchedEffect below, because that effect is keyed on
    // it.
    val pendingRequest by transfer.pendingRequest.collectAsState()
    // Holds the message of the last finished transfer, and null shows nothing. remember keeps it
    // across recompositions, and each new outcome replaces the previous one.
    var outcome by remember { mutableStateOf<String?>(null) }
    // Transfers run in the tab's scope, not in the effect below, which a cleared request restarts.
    val scope = rememberCoroutineScope()
    // Asks for a file, then imports it. A null from transfer.import ends the coroutine and leaves
    // the previous outcome on screen.
    val import = {
        scope.launch {
            outcome = when (val result = transfer.import(fileRequests.import_()) ?: return@launch) {
                is Result.Ok -> importOutcome(result.value)
                is Result.Err -> getString(Res.string.settings_import_error)
            }
        }
    }
    val export = {
        scope.launch {
            // A null from export ends without a message. Otherwise written picks the success text
            // when true and the error text when false.
            val written = transfer.export(fileRequests.export()) ?: return@launch
            outcome = getString(if (written) Res.string.settings_export_success else Res.string.settings_export_error)
        }
    }
    // Starts a transfer when a request appears, including one set before the tab was shown. The
    // same request set again with no other value in between starts nothing more, because the key
    // has not changed.
    LaunchedEffect(pendingRequest) {
        when (pendingRequest) {
            OpmlTransferRequest.IMPORT -> import()
            OpmlTransferRequest.EXPORT -> export()
            null -> Unit
        }
    }
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Section(stringResource(Res.string.settings_data_management)) {
            SettingsCard(settingRowsOnly = true) {
                // The rows call the same lambdas as a pending request does, so both paths write
                // their result to the same outcome text.
                ActionLinkRow(stringResource(Res.string.settings_import_opml)) { import() }
                ActionLinkRow(stringResource(Res.string.settings_export_opml)) { export() }
            }
        }
        // The message sits under the card until the next transfer replaces it or the tab leaves
        // composition.
        outcome?.let { Text(it, modifier = Modifier.padding(top = 12.dp)) }
    }
}

/** "N feeds added", and on a second line the feeds that could not be imported. */
private suspend fun importOutcome(result: OpmlImportResult): String =
    listOfNotNull(
        getPluralString(Res.plurals.settings_import_success, result.imported, result.imported),
        result.failed.takeIf { it > 0 }?.let { getPluralString(Res.plurals.settings_import_failed, it, it) },
    ).joinToString("\n")
