package works.merc.keryx.app.domain

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.sync.Semaphore

import works.merc.keryx.app.data.local.db.Feed_fetch_state
import works.merc.keryx.app.data.local.db.Feeds

/**
 * Runs one feed's fetch through [FeedRepository.fetchHoldingPendingApply] with
 * [semaphore] and [pendingApply]: fetches [feed], sends its prepared outcome for apply,
 * and returns the [FeedRepository.FaviconLookup] the feed may still need.
 */
internal suspend fun fetchWithFavicon(
    repository: FeedRepository,
    semaphore: Semaphore,
    pendingApply: Semaphore,
    feed: Feeds,
    state: Feed_fetch_state?,
    steps: SendChannel<FeedRepository.RefreshStep>,
): FeedRepository.FaviconLookup? =
    repository.fetchHoldingPendingApply(
        semaphore,
        pendingApply,
        { fetchFeedFromState(repository, feed, state) },
        { result -> prepareFetchAndFavicon(steps, feed, state, repository, result) },
    )
