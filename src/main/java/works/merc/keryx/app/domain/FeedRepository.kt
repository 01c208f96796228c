package works.merc.keryx.app.domain

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import works.merc.keryx.app.core.AppNotificationAction
import works.merc.keryx.app.core.AppNotificationLevel
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.FeedDiscoveryException
import works.merc.keryx.app.core.FeedNotFoundException
import works.merc.keryx.app.core.NotificationText
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.data.local.db.Feed_fetch_state
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.FeedsQueries
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.data.remote.FaviconResolver
import works.merc.keryx.app.data.remote.FeedFetcher
import works.merc.keryx.app.data.remote.FetchedFeed

private const val REFRESH_FETCH_CONCURRENCY = 6

/** `feed_fetch_state.last_error` of a feed whose server answered 410 Gone. */
private const val GONE_MARKER = "gone"

/** How long a favicon miss keeps a feed from being looked up again. */
private const val FAVICON_RETRY_MILLIS = 86_400_000L

/**
 * Subscriptions: adding, renaming, moving and unsubscribing feeds, and refreshing them. A refresh
 * fetches up to [REFRESH_FETCH_CONCURRENCY] feeds at once and applies each outcome, one at a time,
 * as it arrives; fetch problems land in `feed_fetch_state`, a 410 marks the feed gone and posts a
 * notification. Favicons are looked up through [faviconResolver], and a miss is kept in [favicons]
 * for a day. [updateHook] runs, in [scope], after a subscription was added.
 */
class FeedRepository(
    private val db: KeryxDatabase,
    internal val feedFetcher: FeedFetcher,
    private val faviconResolver: FaviconResolver,
    internal val articleRepository: ArticleRepository,
    private val clock: Clock,
    private val notifications: NotificationCenter,
    private val activity: ActivityCenter,
    private val scope: CoroutineScope,
    private val favicons: FaviconMissStore,
    private val sqlLimits: SqlLimits,
    private val updateHook: suspend () -> Unit,
) {
    /** A successful fetch with its article rows ready to store. */
    class PreparedFetch(val fetched: FetchedFeed, val prepared: List<Articles>)

    /** A favicon lookup that a refreshed feed still needs, from its site's page. */
    class FaviconLookup(val siteUrl: String?)

    /** What a refresh's fetch jobs hand to the one place that applies them. */
    sealed interface RefreshStep {
        /** One feed's outcome; [applied] completes once it is stored. */
        class Fetched(
            val feed: Feeds,
            val state: Feed_fetch_state?,
            val result: Result<PreparedFetch>,
            val applied: CompletableDeferred<Unit>,
        ) : RefreshStep
    }

    private val feedsQueries get() = db.feedsQueries
    private val stateQueries get() = db.feed_fetch_stateQueries

    /** The subscribed feeds, in feed-list order. */
    val feeds: Flow<List<Feeds>> = feedsQueries.watchAll().asFlow().mapToList(Dispatchers.IO)

    /** The fetch problem of each feed that has one. */
    val feedProblems: Flow<Map<String, FeedFetchProblem>> =
        stateQueries.watchProblems(GONE_MARKER).asFlow().mapToList(Dispatchers.IO).map { rows ->
            rows.mapNotNull { row -> feedFetchProblem(row.error_count, row.last_error)?.let { row.feed_id to it } }.toMap()
        }

    /** The ids of the feeds that have a fetch problem. */
    val problemFeedIds: Flow<Set<String>> = FeedRepositoryKeysFlow(feedProblems)

    /** The live feeds that a refresh of [filter] covers; starred articles may come from any feed. */
    fun feedsCoveredBy(filter: ArticleFilter): List<Feeds> =
        when (filter) {
            ArticleFilter.All, ArticleFilter.Starred -> feedsQueries.watchAll().executeAsList()
            is ArticleFilter.Feed ->
                listOfNotNull(feedsQueries.getByIdResolved(filter.feedId).executeAsOneOrNull()?.takeIf { it.deleted_at == null })
            is ArticleFilter.Folder -> feedsQueries.getByFolder(filter.folderId).executeAsList()
            is ArticleFilter.Tag -> {
                val tagId = db.tagsQueries.resolveId(filter.tagId).executeAsOne()
                val tagged = db.feed_tagsQueries.watchAllActive().executeAsList().filter { it.tag_id == tagId }.map { it.feed_id }.toSet()
                feedsQueries.watchAll().executeAsList().filter { it.id in tagged }
            }
        }

    /** What [url] offers: one feed, the feeds an HTML page links to, or why it failed. */
    suspend fun previewFeed(url: String): AddFeedPreview =
        when (val result = feedFetcher.fetch(url)) {
            is Result.Ok -> AddFeedPreview.Single(result.value.url, result.value.title, result.value.articles.size)
            is Result.Err -> (result.exception as? FeedDiscoveryException)?.let { AddFeedPreview.Multiple(it.candidates) }
                ?: AddFeedPreview.Failed(result.exception)
        }

    /**
     * Fetches [url] and subscribes to it (at the end of folder [folderId], or of the top level)
     * with its articles. An unsubscribed feed at that address is subscribed again.
     */
    suspend fun addFeed(url: String, folderId: String? = null): Result<Feeds> {
        val fetched = when (val result = feedFetcher.fetch(url)) {
            is Result.Ok -> result.value
            is Result.Err -> return result
        }
        val id = insertFeed(fetched.url, fetched.siteUrl, fetched.title, fetched.description, folderId)
        articleRepository.storeRows(articleRepository.prepareRows(id, fetched.articles), sqlLimits.maxVariables)
        stateQueries.upsertValidators(fetched.etag, fetched.lastModified, id, fetched.url)
        val feed = feedsQueries.getById(id).executeAsOne()
        if (needsFaviconLookup(feed)) lookUpFavicon(id, fetched.siteUrl ?: fetched.url)
        scope.launch { updateHook() }
        return Result.Ok(feedsQueries.getById(id).executeAsOne())
    }

    /**
     * Subscribes to [url] under [title] without fetching it (an OPML import); the next refresh
     * fetches it. Returns the feed's id, or null when it is subscribed already.
     */
    fun subscribe(url: String, title: String, folderId: String?): String? {
        val existing = feedsQueries.getByUrl(url).executeAsOneOrNull()
        if (existing != null && existing.deleted_at == null) return null
        return insertFeed(url, null, title, null, folderId)
    }

    /** Runs [updateHook] in the background, e.g. after subscriptions came in. */
    fun subscriptionsChanged() {
        scope.launch { updateHook() }
    }

    private fun insertFeed(url: String, siteUrl: String?, title: String, description: String?, folderId: String?): String =
        db.transactionWithResult {
            val now = clock.nowMillis()
            val existing = feedsQueries.getByUrl(url).executeAsOneOrNull()
            val id = existing?.id ?: IdGenerator.newId()
            val sortOrder = if (existing != null && existing.deleted_at == null) {
                existing.sort_order
            } else {
                feedsQueries.nextSortOrderInGroup(folderId).executeAsOne()
            }
            feedsQueries.upsert(
                id, url, siteUrl, title, description, existing?.favicon_url, existing?.custom_title,
                null, now, existing?.created_at ?: now, sortOrder,
            )
            if (existing?.deleted_at != null) feedsQueries.stampResubscribed(now, id)
            if (folderId != null) feedsQueries.updateFolder(folderId, now, id, now)
            id
        }

    /** Sets the title shown for the feed; a blank [name] goes back to the feed's own title. */
    fun renameFeed(feedId: String, name: String) {
        val now = clock.nowMillis()
        feedsQueries.updateCustomTitle(name.trim().ifEmpty { null }, now, now, feedId)
    }

    /** Unsubscribes: the feed and its articles leave the lists (starred articles stay). */
    fun unsubscribeFeed(feedId: String) {
        val now = clock.nowMillis()
        feedsQueries.softDelete(now, now, now, feedId)
    }

    /**
     * Moves feed [feedId] into folder [folderId] (null: the top level), before [targetFeedId], or
     * to the end of that group when it is null; the feeds after it move down by one.
     */
    fun moveFeed(feedId: String, folderId: String?, targetFeedId: String? = null) {
        db.transaction {
            val now = clock.nowMillis()
            val group = feedsQueries.groupForMove(feedId, targetFeedId, folderId).executeAsList()
            val movedId = group.firstOrNull()?.moved_id ?: feedsQueries.resolveId(feedId).executeAsOne()
            val previous = group.associate { it.id to it.sort_order }
            val newOrder = reorderIds(group.map { it.id }, movedId, group.firstOrNull()?.target_id)
            val index = applyReorderUpdates(newOrder, previous, movedId, now, feedsQueries)
            val current = feedsQueries.getById(movedId).executeAsOneOrNull() ?: return@transaction
            if (current.folder_id != folderId) {
                feedsQueries.updateFolderAndSortOrder(folderId, index, now, now, movedId, now)
            } else if (current.sort_order != index) {
                feedsQueries.updateSortOrder(index, now, now, movedId)
            }
        }
    }

    /**
     * Refreshes [feeds]: each feed's result is the number of new articles it stored, or why its
     * fetch failed.
     */
    suspend fun refreshFeeds(feeds: List<Feeds>): Map<String, Result<Int>> = activity.feedRefreshing {
        coroutineScope {
            val states = stateQueries.getAll().executeAsList().associateBy { it.feed_id }
            val fetchPermits = Semaphore(REFRESH_FETCH_CONCURRENCY)
            val pendingApply = Semaphore(REFRESH_FETCH_CONCURRENCY)
            val steps = Channel<RefreshStep>(Channel.BUFFERED)
            val fetches = feeds.map { feed ->
                async { fetchWithFavicon(this@FeedRepository, fetchPermits, pendingApply, feed, states[feed.id], steps) }
            }
            launch { joinAndClose(fetches, steps) }
            val results = LinkedHashMap<String, Result<Int>>()
            for (step in steps) {
                when (step) {
                    is RefreshStep.Fetched -> try {
                        results[step.feed.id] = apply(step)
                    } finally {
                        step.applied.complete(Unit)
                    }
                }
            }
            feeds.zip(fetches).forEach { (feed, fetch) ->
                fetch.await()?.let { lookUpFavicon(feed.id, it.siteUrl ?: feed.url) }
            }
            results
        }
    }

    /** Fetches through [fetchPermits], then holds a [pendingApply] permit until [prepare] returns. */
    internal suspend fun fetchHoldingPendingApply(
        fetchPermits: Semaphore,
        pendingApply: Semaphore,
        fetch: suspend () -> Result<FetchedFeed>,
        prepare: suspend (Result<FetchedFeed>) -> FaviconLookup?,
    ): FaviconLookup? {
        val result = fetchPermits.withPermit { fetch() }
        return pendingApply.withPermit { prepare(result) }
    }

    /** Stores one fetch outcome: content, new articles and validators, or the fetch problem. */
    private fun apply(step: RefreshStep.Fetched): Result<Int> {
        val feed = step.feed
        return when (val result = step.result) {
            is Result.Ok -> {
                val fetched = result.value.fetched
                val newIds = db.transactionWithResult {
                    fetched.movedTo?.takeIf { it != feed.url }?.let { followMove(feed, it) }
                    if (!fetched.notModified) {
                        feedsQueries.updateContent(fetched.siteUrl, fetched.title, fetched.description, clock.nowMillis(), feed.id)
                    }
                    stateQueries.upsertValidators(fetched.etag, fetched.lastModified, feed.id, fetched.movedTo ?: feed.url)
                    stateQueries.resetErrorCount(feed.id)
                    articleRepository.storeRows(result.value.prepared, sqlLimits.maxVariables)
                }
                Result.Ok(newIds.size)
            }
            is Result.Err -> {
                val error = result.exception
                if (error is FeedNotFoundException && error.isGone) {
                    stateQueries.markGone(feed.id, GONE_MARKER)
                    if (step.state?.last_error != GONE_MARKER) {
                        notifications.addCoalescing(
                            newNotification(
                                level = AppNotificationLevel.WARNING,
                                text = NotificationText.FeedGone(feed.displayTitle()),
                                nowMillis = clock.nowMillis(),
                                action = AppNotificationAction.ShowFeedDetail(feed.id),
                            ),
                        )
                    }
                } else {
                    stateQueries.incrementErrorCount(feed.id, error.messageText)
                }
                result
            }
        }
    }

    /**
     * A permanent redirect of [feed] to [url]: the feed takes that address, or, where another feed
     * holds it, the two are recorded as one feed for the identity merge; the user is told.
     */
    private fun followMove(feed: Feeds, url: String) {
        val now = clock.nowMillis()
        if (feedsQueries.updateUrl(url, now, feed.id).value == 0L) feedsQueries.recordRedirectEdge(feed.id, url)
        notifications.addCoalescing(
            newNotification(AppNotificationLevel.INFO, NotificationText.FeedUrlChanged(feed.displayTitle()), now, AppNotificationAction.ShowFeedDetail(feed.id)),
        )
    }

    /** Whether [feed] lacks a favicon and no lookup missed it within the last day. */
    fun needsFaviconLookup(feed: Feeds): Boolean =
        feed.favicon_url.isNullOrEmpty() &&
            favicons.missedAt(feed.id)?.let { clock.nowMillis() - it < FAVICON_RETRY_MILLIS } != true

    /** Looks up the favicons that feeds still lack, e.g. of feeds that a sync brought in. */
    suspend fun refreshFavicons() {
        feedsQueries.watchAll().executeAsList().filter(::needsFaviconLookup).forEach { feed ->
            lookUpFavicon(feed.id, feed.site_url ?: feed.url)
        }
    }

    private suspend fun lookUpFavicon(feedId: String, siteUrl: String) {
        val icon = faviconResolver.resolve(siteUrl)
        if (icon == null) {
            favicons.recordMiss(feedId, clock.nowMillis())
        } else {
            feedsQueries.updateFaviconUrlIfMissing(icon, clock.nowMillis(), feedId)
            favicons.clearMiss(feedId)
        }
    }
}

/**
 * Writes the new sort order for every feed whose position changed, skipping [feedId] itself;
 * returns the new index of [feedId] (0 if absent).
 */
private fun applyReorderUpdates(
    newOrder: List<String>,
    previousSortOrderOf: Map<String, Long>,
    feedId: String,
    now: Long,
    feedsQueries: FeedsQueries,
    onFeedId: (Int) -> Unit = {},
): Long {
    var expected = 0L
    // Example: previous {a:0, b:1, c:2}, new [b, a, c], feedId a: only b is updated, and 1 is
    // returned.
    newOrder.forEachIndexed { index, id ->
        if (id == feedId) {
            expected = index.toLong()
            onFeedId(index)
        } else if (previousSortOrderOf[id] != index.toLong()) {
            feedsQueries.updateSortOrder(index.toLong(), now, now, id)
        }
    }
    return expected
}
