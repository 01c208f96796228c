package works.merc.keryx.app.domain

import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.Feed_fetch_state
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.remote.FetchedFeed

/**
 * Fetches [feed] with the conditional-GET hints from [state] (or `null` when there is
 * no state yet).
 */
internal suspend fun fetchFeedFromState(
    repository: FeedRepository,
    feed: Feeds,
    state: Feed_fetch_state?,
): Result<FetchedFeed> =
    repository.feedFetcher.fetch(feed.url, state?.etag, state?.last_modified)
