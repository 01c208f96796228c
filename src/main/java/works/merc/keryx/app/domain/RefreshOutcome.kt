/*
 * Holds one refresh's result; results combine with +.
 *
 * Turns the per-feed results of a refresh into a RefreshOutcome, and posts a warning notification
 * when every feed failed for a connectivity reason. reportRefreshOutcome is the entry point. It
 * rejects an empty map and asks isUnreachable for the flag. It posts through reportRefreshFailed
 * only when that flag is set, then sums the stored articles with newArticleCount. No state is kept
 * between calls; the notification center and clock come in as arguments.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.CloudDataIncompatibleException
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.FeedDiscoveryException
import works.merc.keryx.app.core.FeedFetchException
import works.merc.keryx.app.core.FeedNotFoundException
import works.merc.keryx.app.core.FeedParseException
import works.merc.keryx.app.core.FeedTimeoutException
import works.merc.keryx.app.core.InfoDialogText
import works.merc.keryx.app.core.NextcloudServerException
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SchemaVersionException
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.core.UpdateException
import works.merc.keryx.app.core.errorOrNull
import works.merc.keryx.app.core.valueOrNull

/**
 * What a feed-refresh stage accomplished.
 *
 * - [newArticleCount]: new articles found.
 * - [unreachable]: when outcomes are summed, this stays `true` only if both
 *   sides were unreachable; a partial outage yields `false`.
 */
data class RefreshOutcome(
    val newArticleCount: Int,
    val unreachable: Boolean,
) {
    /**
     * For example, (2, true) + (3, false) gives (5, false): counts add, and unreachable is ANDed.
     */
    operator fun plus(other: RefreshOutcome): RefreshOutcome =
        RefreshOutcome(
            newArticleCount = newArticleCount + other.newArticleCount,
            unreachable = unreachable && other.unreachable,
        )
}

/**
 * Sum of articles this refresh stored. Failed slots contribute 0, so a
 * partially-failed pull still counts the feeds that succeeded.
 */
fun newArticleCount(results: Map<String, Result<Int>>): Int = results.values.sumOf { it.valueOrNull ?: 0 }

/**
 * Whether to escalate the refresh to a warning notification.
 *
 * Escalate only when **every single** result is an error that looks like a
 * connectivity problem (a [FeedTimeoutException] or a [FeedFetchException]
 * with `noResponse`). If any feed succeeded, or any failure is of another
 * kind, we stay quiet.
 */
fun isUnreachable(results: Map<String, Result<Int>>): Boolean {
    // Without this guard, all() on an empty collection would return true, and a refresh with no
    // feeds would count as unreachable.
    if (results.isEmpty()) return false
    // Example: a timeout plus a FeedFetchException with noResponse gives true. Add one success or
    // one parse error and the result is false.
    return results.values.all { result ->
        when (val error = result.errorOrNull) {
            is FeedTimeoutException -> true
            is FeedFetchException -> error.noResponse
            // A successful result is never a connectivity failure, so one success keeps the whole
            // refresh from escalating. The when has no else branch, so a new error type must be
            // classified here before this compiles.
            null -> false
            is FeedParseException,
            is FeedDiscoveryException,
            is FeedNotFoundException,
            is CloudAuthException,
            is CloudStorageException,
            is SyncConflictException,
            is SchemaVersionException,
            is CloudDataIncompatibleException,
            is UpdateException,
            is NextcloudServerException,
            -> false
        }
    }
}

/**
 * Report a completed refresh: raise the "unreachable" notification when
 * **every** feed failed for a connectivity reason, and return the outcome
 * (total new articles plus the unreachable flag). Returns null when
 * [results] is empty.
 */
suspend fun reportRefreshOutcome(
    results: Map<String, Result<Int>>,
    notificationCenter: NotificationCenter,
    clock: Clock,
): RefreshOutcome? {
    // Returning here means an empty map neither posts a notification nor yields an outcome.
    if (results.isEmpty()) return null
    val unreachable = isUnreachable(results)
    // The warning is posted before the outcome is built, and only when every result was a
    // connectivity failure.
    if (unreachable) reportRefreshFailed(notificationCenter, clock)
    // Example: successes of 3 and 2 plus one timeout give RefreshOutcome(5, false). The failure
    // adds 0, and the successes keep the flag off.
    return RefreshOutcome(newArticleCount(results), unreachable)
}

/**
 * Emit the "refresh failed" warning through [NotificationCenter.addCoalescing].
 */
fun reportRefreshFailed(notificationCenter: NotificationCenter, clock: Clock) {
    // The notification is stamped from the injected Clock and carries a ShowInfoDialog action for
    // the refresh-failed text.
    notificationCenter.addCoalescing(
        newNotification(
            level = AppNotificationLevel.WARNING,
            text = NotificationText.RefreshFailed,
            nowMillis = clock.nowMillis(),
            action = AppNotificationAction.ShowInfoDialog(InfoDialogText.REFRESH_FAILED),
        ),
    )
}
