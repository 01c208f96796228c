/*
 * Turns an Activity-result round trip into a suspending call. An Activity attaches its launcher,
 * launch stores a CompletableDeferred in the shared pending slot and starts the intent sender, and
 * onResult completes that deferred with the result's data. Only one deferred lives in the slot at
 * a time, so calls run in the order attach, launch, then onResult or detach.
 */
package works.merc.keryx.app.platform

import android.app.PendingIntent
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import kotlinx.coroutines.CompletableDeferred

/**
 * Bridges an authorization [PendingIntent] onto the attached Activity's result launcher
 * and hands the result back to the suspended caller.
 */
object AndroidAuthorizationHost {
    private var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
    /**
     * Kept across detach when retainPending is true, so a result delivered after the Activity is
     * recreated and re-attached can still reach the original caller.
     */
    private var pending: CompletableDeferred<Intent?>? = null

    /** Registers the Activity's launcher. */
    fun attach(launcher: ActivityResultLauncher<IntentSenderRequest>) {
        this.launcher = launcher
    }

    /**
     * Drops the launcher. Unless [retainPending] is set, any in-flight launch is
     * completed as a denial.
     */
    fun detach(retainPending: Boolean) {
        launcher = null
        if (!retainPending) {
            pending?.complete(null)
            pending = null
        }
    }

    /** Routes the Activity result to the waiting coroutine. */
    fun onResult(result: ActivityResult) {
        pending?.complete(result.data)
        pending = null
    }

    /**
     * Launches the request and awaits its result.
     *
     * Returns null when the user cancels, when no launcher is attached, or when
     * another launch is still waiting for its result.
     *
     * If the launch itself throws, the pending slot is cleared so that later
     * attempts are not turned away.
     */
    suspend fun launch(pendingIntent: PendingIntent): Intent? {
        val activeLauncher = launcher ?: return null
        if (pending != null) return null // one grant at a time
        val deferred = CompletableDeferred<Intent?>()
        pending = deferred
        try {
            activeLauncher.launch(
                IntentSenderRequest.Builder(pendingIntent).build(),
            )
        } catch (throwable: Throwable) {
            // Clears the slot only if it still holds this call's deferred, so a slot that onResult
            // or detach has already emptied or replaced is left as it is.
            if (pending === deferred) pending = null
            throw throwable
        }
        return deferred.await()
    }
}
