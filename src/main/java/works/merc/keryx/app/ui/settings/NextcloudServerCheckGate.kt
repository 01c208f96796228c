/*
 * Runs the Nextcloud server dialog's check in the dialog's coroutine scope, one check at a time.
 */
package works.merc.keryx.app.ui.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import works.merc.keryx.app.domain.CloudConnectRequest

/**
 * Starts a server check unless one is running; a check that yields a request hands it to the
 * result callback, a failed one (null) reports nothing. [close] cancels a running check.
 */
internal class NextcloudServerCheckGate(private val scope: CoroutineScope) {
    private var job: Job? = null

    fun start(check: suspend () -> CloudConnectRequest?, onResult: (CloudConnectRequest) -> Unit) {
        if (job?.isActive == true) return
        job = scope.launch { check()?.let(onResult) }
    }

    fun close() {
        job?.cancel()
        job = null
    }
}
