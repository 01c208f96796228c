/*
 * Turns a failed local write into a log entry and a user-visible error notification. report
 * classifies the throwable once and uses that kind for the log line, the notification text and the
 * info-dialog text. runLocalWrite wraps a suspending write so that a failure becomes a false
 * return plus a report, while cancellation still propagates.
 */
package works.merc.keryx.app.domain

import java.util.concurrent.CancellationException
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.core.getInfoDialogText
import works.merc.keryx.app.platform.localWriteFailureKind

/**
 * Reports a failed local write: logs it and posts a coalescing error notification
 * with a [works.merc.keryx.app.core.AppNotificationAction.ShowInfoDialog] attached.
 */
class LocalWriteFailureReporter(
    private val notificationCenter: NotificationCenter,
    private val clock: Clock,
) {
    /**
     * Logs the already caught [e]xception and posts the matching error notification.
     *
     * @param e The [Throwable] that caused the failure
     */
    fun report(e: Throwable) {
        // The single classification keeps the log, the notification text and the dialog text
        // describing the same failure kind.
        val kind = e.localWriteFailureKind()
        Log.error(TAG, "A local write failed (kind=$kind)", e)
        // The timestamp comes from the injected clock rather than system time.
        notificationCenter.addCoalescing(
            newNotification(
                level = AppNotificationLevel.ERROR,
                text = NotificationText.LocalWriteFailed(kind),
                nowMillis = clock.nowMillis(),
                action = AppNotificationAction.ShowInfoDialog(getInfoDialogText(kind)),
            ),
        )
    }

    /**
     * Runs [block] and surfaces a failure via [report] instead of throwing it.
     *
     * [CancellationException] is rethrown. Returns true if [block] completed and false
     * if it failed.
     */
    suspend fun runLocalWrite(block: suspend () -> Unit): Boolean =
        try {
            block()
            // Reached only when block returns normally.
            true
        } catch (
            @Suppress("TooGenericExceptionCaught") e: Throwable,
        ) {
            // A catch of Throwable also traps cancellation, which must propagate instead of being
            // reported and turned into false.
            if (e is CancellationException) throw e
            report(e)
            false
        }

    private companion object {
        const val TAG = "LocalWriteFailureReporter"
    }
}
