package works.merc.keryx.app.domain

import org.koin.core.Koin
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.platform.SelfUpdateCheckSupport

/**
 * The background update check: where this install may update itself, checks for a newer release
 * and, when one is offered, adds an "update available" notification that opens the Updates tab.
 */
suspend fun checkForUpdateAndNotify(koin: Koin) {
    if (!koin.get<SelfUpdateCheckSupport>().supported()) return
    val repository = koin.get<UpdateRepository>()
    if (repository.check() != UpdateCheckOutcome.CONCLUSIVE) return
    val update = repository.available.value?.takeIf { it.plan != UpdatePlan.NotOffered } ?: return
    koin.get<NotificationCenter>().addCoalescing(
        newNotification(
            AppNotificationLevel.INFO,
            NotificationText.UpdateAvailable(update.version),
            koin.get<Clock>().nowMillis(),
            AppNotificationAction.ShowSettingsTab("updates"),
        ),
    )
}
