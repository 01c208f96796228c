package works.merc.keryx.app.ui.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * A feed URL handed to the app (shared from another app) that waits for Home to open the
 * add-feed dialog with it. A newer URL replaces one not yet released.
 */
class AddFeedRequests {
    private val pendingUrl = MutableStateFlow<String?>(null)

    val pending: StateFlow<String?> = pendingUrl.asStateFlow()

    fun request(url: String) {
        pendingUrl.value = url
    }

    /** Takes the pending URL when [screen] is Home; null leaves it pending. */
    fun release(screen: Screen): String? =
        if (screen == Screen.Home) pendingUrl.getAndUpdate { null } else null
}
