/*
 * Drives a NotificationAlerts over a real NotificationCenter and records every value its
 * alertToSurface flow emits. The test can then compare the whole sequence of alerts, not just the
 * latest one. Notifications enter through addCoalescing and are acknowledged with markSurfaced,
 * and a null in the sequence means no alert is due.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import works.merc.keryx.app.core.AppNotification
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.domain.NotificationCenter

/** The rules of the foreground alert queue behind the snackbar. */
class NotificationAlertsTest {
    @Test
    fun aCopyCoalescedWhileAnAlertSurfacesIsNotSurfacedAgainButALaterRepeatIs() = runBlocking {
        val center = NotificationCenter()
        val alerts = NotificationAlerts(center)
        val seen = mutableListOf<AppNotification?>()
        val collector = launch { alerts.alertToSurface.collect { seen += it } }
        // Polls every 10 ms until the recorded list equals the expected sequence exactly, and
        // fails after five seconds, so an extra emission keeps it waiting as surely as a missing
        // one.
        suspend fun awaitSeen(vararg expected: AppNotification?) = withTimeout(5_000) { while (seen != expected.toList()) delay(10) }
        var ids = 0
        // Each call gets a fresh id (1, 2, 3, …) but the same level, text and timestamp, so copies
        // differ only in id.
        fun refreshFailed() = AppNotification("${++ids}", AppNotificationLevel.WARNING, NotificationText.RefreshFailed, 0).also(center::addCoalescing)

        awaitSeen(null)
        val first = refreshFailed()
        awaitSeen(null, first)
        // This copy is added while the first is still surfacing, and the expected sequence
        // afterwards is null, not this copy.
        refreshFailed()
        alerts.markSurfaced(first)
        awaitSeen(null, first, null)
        val repeat = refreshFailed()
        awaitSeen(null, first, null, repeat)
        collector.cancel()
    }
}
