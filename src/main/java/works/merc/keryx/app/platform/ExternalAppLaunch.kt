/*
 * Holds a one-shot flag: markLaunched sets it, consumeLaunched reads and resets it in one step,
 * and clear drops it unread.
 */
package works.merc.keryx.app.platform

import kotlinx.coroutines.flow.MutableStateFlow

/** Flag recording that an external application was launched, consumed once afterwards. */
object ExternalAppLaunch {
    private val launched = MutableStateFlow(false)

    fun markLaunched() {
        launched.value = true
    }

    /** Returns whether the launch flag was set and clears it atomically. */
    fun consumeLaunched(): Boolean {
        while (true) {
            val previous = launched.value
            // Retrying on a failed compare-and-set means each true is reported to one caller only.
            if (launched.compareAndSet(previous, false)) return previous
        }
    }

    fun clear() {
        launched.value = false
    }
}
