/*
 * Hands one feed's fetch outcome to the step consumer, then suspends until the deferred sent with
 * it completes. The caller therefore continues only after that outcome is applied. A favicon
 * lookup is produced only after this wait.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.SendChannel

import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.Feed_fetch_state
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.remote.FetchedFeed

/**
 * Prepares the article rows of a successful [result], sends the outcome as a
 * [FeedRepository.RefreshStep.Fetched] and waits until it has been applied; then
 * returns a [FeedRepository.FaviconLookup] for a [Result.Ok] whose feed still needs one.
 */
internal suspend fun prepareFetchAndFavicon(
    steps: SendChannel<FeedRepository.RefreshStep>,
    feed: Feeds,
    state: Feed_fetch_state?,
    repository: FeedRepository,
    result: Result<FetchedFeed>,
): FeedRepository.FaviconLookup? {
    // Errors pass through unchanged. Only a success has its article rows prepared here, before the
    // send, so the receiving side gets ready rows.
    val prepareStep =
        when (result) {
            is Result.Ok -> {
                val prepared =
                    repository.articleRepository.prepareRows(feed.id, result.value.articles)
                Result.Ok(FeedRepository.PreparedFetch(result.value, prepared))
            }
            is Result.Err -> result
        }
    // Awaiting this below holds the call until the sent step is marked applied.
    val applied = CompletableDeferred<Unit>()
    // send suspends while the channel is full and throws if the channel is already closed.
    steps.send(FeedRepository.RefreshStep.Fetched(feed, state, prepareStep, applied))
    applied.await()
    // A failed fetch never yields a lookup. Example: for an Ok whose fetched siteUrl is null, the
    // lookup uses the stored feed's site_url instead.
    return if (result is Result.Ok && repository.needsFaviconLookup(feed)) {
        FeedRepository.FaviconLookup(siteUrl = result.value.siteUrl ?: feed.site_url)
    } else {
        null
    }
}
