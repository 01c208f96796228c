/*
 * Holds the server address the user types into the Nextcloud dialog and checks it: the address is
 * reduced to the server root, then probed; only a server that passes becomes a connect request.
 */
package works.merc.keryx.app.presentation.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import works.merc.keryx.app.core.ErrorKind
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.errorKind
import works.merc.keryx.app.data.cloud.nextcloud.normalizeNextcloudUrl
import works.merc.keryx.app.domain.CloudConnectRequest

/** What the server dialog shows: the typed [url], a check in progress, or the last check's [error]. */
data class NextcloudServerState(
    val url: String,
    val checking: Boolean = false,
    val error: ErrorKind? = null,
) {
    val confirmEnabled: Boolean get() = url.isNotBlank() && !checking
}

/**
 * State holder of the Nextcloud server dialog. [probe] checks that a server root answers as an
 * installed Nextcloud server.
 */
class NextcloudServerController(
    private val probe: suspend (String) -> Result<Unit>,
    initialUrl: String = "",
) {
    private val _state = MutableStateFlow(NextcloudServerState(initialUrl))
    val state: StateFlow<NextcloudServerState> = _state.asStateFlow()

    /** An edit clears the previous error, which belonged to the old text. */
    fun setUrl(url: String) {
        _state.update { it.copy(url = url, error = null) }
    }

    /** Checks the typed address; the request to connect with, or null when the check failed. */
    suspend fun submit(): CloudConnectRequest? {
        val current = _state.value
        if (!current.confirmEnabled) return null
        _state.value = current.copy(checking = true, error = null)
        val checked = when (val root = normalizeNextcloudUrl(current.url)) {
            is Result.Err -> root
            is Result.Ok -> when (val answer = probe(root.value)) {
                is Result.Err -> answer
                is Result.Ok -> Result.Ok(root.value)
            }
        }
        return when (checked) {
            is Result.Err -> {
                _state.update { it.copy(checking = false, error = checked.exception.errorKind) }
                null
            }
            is Result.Ok -> {
                _state.update { it.copy(checking = false) }
                CloudConnectRequest(serverUrl = checked.value)
            }
        }
    }
}
