package works.merc.keryx.app.domain

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.HtmlText
import works.merc.keryx.app.data.local.FtsSearch
import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.data.remote.FetchedArticle

private const val ID_FETCH_CHUNK = 900

/**
 * Articles: the lists per [ArticleFilter], read and starred state, search, and the rows a fetch
 * stores. Writes run on the caller's thread; old ids of re-keyed articles still reach their row.
 * [pendingWrites] counts a stored fetch while it is written, so an automatic sync waits for it.
 */
class ArticleRepository(
    private val db: KeryxDatabase,
    private val ftsSearch: FtsSearch,
    private val clock: Clock,
    private val pendingWrites: PendingLocalWrites,
) {
    private val queries get() = db.articlesQueries

    /** The visible articles of [filter], newest first, re-emitted on every change. */
    fun watchArticles(filter: ArticleFilter): Flow<List<ArticleListRow>> =
        when (filter) {
            ArticleFilter.All -> queries.watchAll(::ArticleListRow)
            ArticleFilter.Starred -> queries.watchStarred(::ArticleListRow)
            is ArticleFilter.Feed -> queries.watchByFeed(filter.feedId, ::ArticleListRow)
            is ArticleFilter.Folder -> queries.watchByFolder(filter.folderId, ::ArticleListRow)
            is ArticleFilter.Tag -> queries.watchByTag(filter.tagId, ::ArticleListRow)
        }.asFlow().mapToList(Dispatchers.IO)

    /** Unread visible articles per feed id; feeds without any are absent. */
    val unreadCountsByFeed: Flow<Map<String, Long>> =
        queries.watchUnreadCountsByFeed().asFlow().mapToList(Dispatchers.IO)
            .map { rows -> rows.associate { it.feed_id to it.cnt } }

    /** The full article (for the reader), through a re-key if [id] is an old id. */
    fun getArticle(id: String): Articles? = queries.getByIdResolved(id).executeAsOneOrNull()

    /**
     * New rows for [articles] of feed [feedId], ready to store: fresh ids, unread, with the plain
     * text of their body for the search index. Storing keeps the id and flags of a stored article
     * with the same guid.
     */
    fun prepareRows(feedId: String, articles: List<FetchedArticle>): List<Articles> {
        val now = clock.nowMillis()
        return articles.map { a ->
            Articles(
                id = IdGenerator.newId(), feed_id = feedId, guid = a.guid, url = a.url, title = a.title,
                summary = a.summary, content = a.content, author = a.author, published_at = a.publishedAt,
                thumbnail_url = null, is_read = 0, read_at = null, is_starred = 0, starred_at = null,
                cached_at = now, search_text = HtmlText.toPlainText(a.content ?: a.summary.orEmpty()),
                updated_at = now, created_at = now, deleted_at = null, deleted_updated_at = null, body_updated_at = null,
            )
        }
    }

    /**
     * Stores prepared [rows] in one transaction and returns the ids of those that are new (not
     * already stored under their feed and guid), at most [maxVariables] ids per query.
     */
    fun storeRows(rows: List<Articles>, maxVariables: Int): Set<String> {
        return pendingWrites.writing {
            db.transactionWithResult {
                val before = queries.maxRowId().executeAsOne()
                rows.forEach { r ->
                    queries.insert(
                        r.id, r.feed_id, r.guid, r.url, r.title, r.summary, r.content, r.author, r.published_at,
                        r.thumbnail_url, r.is_read, r.read_at, r.is_starred, r.starred_at, r.cached_at,
                        r.search_text, r.updated_at, r.created_at,
                    )
                }
                rows.map { it.id }.chunked(maxVariables - 1)
                    .flatMapTo(HashSet()) { queries.idsInsertedAfter(before, it).executeAsList() }
            }
        }
    }

    fun markAsRead(id: String) {
        val now = clock.nowMillis()
        queries.updateReadStatus(1, now, now, id)
    }

    fun markAsUnread(id: String) {
        val now = clock.nowMillis()
        queries.updateReadStatus(0, now, now, id)
    }

    fun markAsStarred(id: String) {
        val now = clock.nowMillis()
        queries.updateStarStatus(1, now, now, id)
    }

    fun markAsUnstarred(id: String) {
        val now = clock.nowMillis()
        queries.updateStarStatus(0, now, now, id)
    }

    /** Marks [ids] read; each id is bound twice per statement, hence the half-size chunks. */
    fun markArticlesAsRead(ids: Collection<String>) {
        val now = clock.nowMillis()
        db.transaction {
            ids.chunked(ID_FETCH_CHUNK / 2).forEach { queries.updateReadStatusByIds(now, now, it) }
        }
    }

    /** Marks every unread visible article of [filter] read. */
    fun markAllAsRead(filter: ArticleFilter) {
        val now = clock.nowMillis()
        when (filter) {
            ArticleFilter.All -> queries.markAllReadAll(now, now)
            ArticleFilter.Starred ->
                markArticlesAsRead(queries.watchStarred().executeAsList().filter { it.is_read == 0L }.map { it.id })
            is ArticleFilter.Feed -> queries.markAllReadByFeed(now, now, filter.feedId)
            is ArticleFilter.Folder -> queries.markAllReadByFolder(now, now, filter.folderId)
            is ArticleFilter.Tag -> queries.markAllReadByTag(now, now, filter.tagId)
        }
    }

    /** Full-text search within [filter], best match first, titles marked where they match. */
    fun search(query: String, filter: ArticleFilter): List<ArticleSearchResult> =
        ftsSearch.search(query, filter).map { hit ->
            val r = hit.row
            ArticleSearchResult(
                ArticleListRow(r.id, r.feed_id, r.title, r.url, r.published_at, r.created_at, r.is_read, r.is_starred),
                hit.titleMarked,
            )
        }

    /** The flags of those of [ids] that are still visible (live, or starred). */
    fun aliveArticleFlags(ids: Collection<String>): Map<String, ArticleFlags> =
        ids.chunked(ID_FETCH_CHUNK).flatMap { queries.aliveFlagsIn(it).executeAsList() }
            .associate { it.id to ArticleFlags(it.is_read, it.is_starred) }

    /** The highest article row id so far; rows inserted later have higher ones. */
    fun maxRowId(): Long = queries.maxRowId().executeAsOne()

    /** Those of [ids] inserted after row [rowId] (see `maxRowId`). */
    fun articleIdsInsertedAfter(rowId: Long, ids: Collection<String>): Set<String> =
        ids.chunked(ID_FETCH_CHUNK).flatMapTo(HashSet()) { queries.idsInsertedAfter(rowId, it).executeAsList() }

    /** Old id to new id, for every re-key whose new id is one of [ids]. */
    fun articleRekeysOnto(ids: Collection<String>): Map<String, String> =
        ids.chunked(ID_FETCH_CHUNK).flatMap { queries.rekeysOnto(it).executeAsList() }
            .associate { it.old_id to it.new_id }
}

fun Articles.toListRow(): ArticleListRow = ArticleListRow(
    id,
    feed_id,
    title,
    url,
    published_at,
    created_at,
    is_read,
    is_starred,
)

/**
 * Arguments are positional, so their order must match ArticleReaderRow's constructor: url comes
 * before title here.
 */
fun Articles.toReaderRow(): ArticleReaderRow = ArticleReaderRow(
    id,
    feed_id,
    url,
    title,
    author,
    published_at,
    content,
    summary,
)

/** The body to show in the reader: the content unless it is blank, else the summary. */
fun ArticleReaderRow.readerBody(): String? =
    content?.takeIf { it.isNotBlank() } ?: summary
