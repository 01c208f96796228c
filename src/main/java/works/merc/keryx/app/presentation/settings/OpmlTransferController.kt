/*
 * Runs OPML import and export for the Data tab: the user picks a document through the platform
 * file dialog, then the subscriptions are read from it or written into it. One transfer runs at a
 * time; busy is set while it does. A request to transfer (e.g. from a menu) waits in
 * pendingRequest until the Data tab takes it up.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import works.merc.keryx.app.core.FeedParseException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.domain.OpmlImportResult
import works.merc.keryx.app.platform.FileSelector
import works.merc.keryx.app.platform.OpenFileRequest
import works.merc.keryx.app.platform.SaveFileRequest
import works.merc.keryx.app.platform.readTextFromUri
import works.merc.keryx.app.platform.writeTextToUri

/** An OPML transfer asked for outside the Data tab. */
enum class OpmlTransferRequest { IMPORT, EXPORT }

/** A pending request is shown (on the Data tab) only while no transfer runs. */
fun shouldPresentOpmlRequest(pending: OpmlTransferRequest?, busy: Boolean): Boolean = pending != null && !busy

/** OPML import and export through the file dialogs of [fileSelector]. */
class OpmlTransferController(
    private val transfer: OpmlTransfer,
    private val fileSelector: FileSelector,
) {
    private val _pendingRequest = MutableStateFlow<OpmlTransferRequest?>(null)
    val pendingRequest: StateFlow<OpmlTransferRequest?> = _pendingRequest.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    fun request(kind: OpmlTransferRequest) {
        _pendingRequest.value = kind
    }

    /** Imports the document the user picks; null when none was picked or a transfer runs. */
    suspend fun import(request: OpenFileRequest): Result<OpmlImportResult>? = transferring(OpmlTransferRequest.IMPORT) {
        val file = fileSelector.pickOpenFile(request) ?: return@transferring null
        withContext(Dispatchers.IO) {
            readTextFromUri(file.uri)?.let(transfer::importOpml)
                ?: Result.Err(FeedParseException("Could not read ${file.name ?: file.uri}"))
        }
    }

    /** Exports into the document the user picks: whether it was written; null when none was picked. */
    suspend fun export(request: SaveFileRequest): Boolean? = transferring(OpmlTransferRequest.EXPORT) {
        val file = fileSelector.pickSaveFile(request) ?: return@transferring null
        withContext(Dispatchers.IO) { writeTextToUri(file.uri, transfer.exportOpml()) }
    }

    private suspend fun <T> transferring(kind: OpmlTransferRequest, block: suspend () -> T?): T? {
        if (!_busy.compareAndSet(false, true)) return null
        _pendingRequest.compareAndSet(kind, null)
        return try {
            block()
        } finally {
            _busy.value = false
        }
    }
}
