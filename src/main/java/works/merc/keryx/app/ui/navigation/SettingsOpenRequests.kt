package works.merc.keryx.app.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * Requests to open the Settings dialog, at a tab ([Request.tabId]; null for the default one).
 * Settings opens on Home only, so a request made elsewhere waits until Home releases it.
 */
class SettingsOpenRequests {
    data class Request(val tabId: String?)

    private val pendingRequest = MutableStateFlow<Request?>(null)

    val pending: StateFlow<Request?> = pendingRequest.asStateFlow()

    fun request(tabId: String?) {
        pendingRequest.value = Request(tabId)
    }

    /** Requests Settings only when [screen] can show it now; otherwise the request is dropped. */
    fun requestIfReachable(tabId: String?, screen: Screen) {
        if (screen == Screen.Home) request(tabId)
    }

    /** Takes the pending request when [screen] can show Settings; null leaves it pending. */
    fun release(screen: Screen): Request? =
        if (screen == Screen.Home) pendingRequest.getAndUpdate { null } else null
}
