package works.merc.keryx.app.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Whether the app's window is in front of the user, set by the Activity as it starts and stops.
 * While it is, new articles are shown in the app rather than posted as an OS notification.
 */
class AppForeground {
    private val _inForeground = MutableStateFlow(false)
    val inForeground: StateFlow<Boolean> = _inForeground.asStateFlow()

    fun set(inForeground: Boolean) {
        _inForeground.value = inForeground
    }
}
