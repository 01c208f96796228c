/*
 * Reads and writes an SQLite articles table through SQLDelight. Read methods return Query objects
 * registered on the tables they read, so an observer re-runs the query when one of those tables
 * changes. Write methods execute a statement and then notify listeners on articles and
 * sync_outbox. A row counts as live when deleted_at is NULL or it is starred, so a starred article
 * survives soft deletion. Ids that may have been replaced are resolved through ks_id_remap by a
 * COALESCE chain: the id itself if its own table has it, else the new_id mapped from it, else the
 * input unchanged.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@Suppress(
  "EXPECT_ACTUAL_CLASSIFIERS_ARE_IN_BETA_WARNING",
  "NAME_SHADOWING",
  "NESTED_CLASS_IN_EXTERNAL_INTERFACE",
  "RemoveRedundantQualifierName",
  "LocalVariableName",
  "UNUSED"
)
/**
 * Inherits transaction handling and notifyQueries from TransacterImpl over the given driver. Every
 * query and statement below also uses that same driver directly.
 */
public class ArticlesQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Lists live articles whose feed is not soft-deleted. Rows are ordered by published_at, then
   * created_at, then id, all descending, so the order is total. SQLite sorts NULL below every
   * value, so under DESC an undated article comes after all dated ones. The query is registered on
   * articles and feeds, so deleting a feed re-emits the list. Columns are read by position 0..7 in
   * SELECT order, and the !! on non-null columns throws if such a column holds NULL.
   */
  public fun <T : Any> watchAll(mapper: (
    id: String,
    feed_id: String,
    title: String,
    url: String,
    published_at: Long?,
    created_at: Long,
    is_read: Long,
    is_starred: Long,
  ) -> T): Query<T> = Query(1_514_865_743, arrayOf("articles", "feeds"), driver, "articles.sq",
      "watchAll",
      """
      |SELECT a.id, a.feed_id, a.title, a.url, a.published_at, a.created_at, a.is_read, a.is_starred
      |FROM articles a
      |INNER JOIN feeds f ON f.id = a.feed_id
      |WHERE f.deleted_at IS NULL AND (a.deleted_at IS NULL OR a.is_starred = 1)
      |ORDER BY a.published_at DESC, a.created_at DESC, a.id DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Typed form: passes each row's eight columns, in order, into WatchAll.
   */
  public fun watchAll(): Query<WatchAll> = watchAll { id, feed_id, title, url, published_at,
      created_at, is_read, is_starred ->
    WatchAll(
      id,
      feed_id,
      title,
      url,
      published_at,
      created_at,
      is_read,
      is_starred
    )
  }

  /**
   * Starred articles, including soft-deleted ones, because is_starred = 1 already meets the
   * liveness test. Feeds are not joined, so starred articles of deleted feeds are still listed,
   * and only changes to articles re-run this query.
   */
  public fun <T : Any> watchStarred(mapper: (
    id: String,
    feed_id: String,
    title: String,
    url: String,
    published_at: Long?,
    created_at: Long,
    is_read: Long,
    is_starred: Long,
  ) -> T): Query<T> = Query(1_056_160_941, arrayOf("articles"), driver, "articles.sq",
      "watchStarred",
      """
      |SELECT id, feed_id, title, url, published_at, created_at, is_read, is_starred
      |FROM articles WHERE is_starred = 1 AND (deleted_at IS NULL OR is_starred = 1)
      |ORDER BY published_at DESC, created_at DESC, id DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun watchStarred(): Query<WatchStarred> = watchStarred { id, feed_id, title, url,
      published_at, created_at, is_read, is_starred ->
    WatchStarred(
      id,
      feed_id,
      title,
      url,
      published_at,
      created_at,
      is_read,
      is_starred
    )
  }

  /**
   * Articles of one feed, newest first. The feed id is passed to WatchByFeedQuery, which maps an
   * old feed id to its new id before filtering.
   */
  public fun <T : Any> watchByFeed(feed_id: String, mapper: (
    id: String,
    feed_id: String,
    title: String,
    url: String,
    published_at: Long?,
    created_at: Long,
    is_read: Long,
    is_starred: Long,
  ) -> T): Query<T> = WatchByFeedQuery(feed_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * The lambda names its second parameter feed_id_ so that it differs from the method's feed_id
   * argument. WatchByFeed receives the row's value, not the argument.
   */
  public fun watchByFeed(feed_id: String): Query<WatchByFeed> = watchByFeed(feed_id) { id, feed_id_,
      title, url, published_at, created_at, is_read, is_starred ->
    WatchByFeed(
      id,
      feed_id_,
      title,
      url,
      published_at,
      created_at,
      is_read,
      is_starred
    )
  }

  /**
   * Articles from live feeds tagged with tagId. WatchByTagQuery resolves the tag id through
   * ks_id_remap before filtering.
   */
  public fun <T : Any> watchByTag(tagId: String, mapper: (
    id: String,
    feed_id: String,
    title: String,
    url: String,
    published_at: Long?,
    created_at: Long,
    is_read: Long,
    is_starred: Long,
  ) -> T): Query<T> = WatchByTagQuery(tagId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Typed form of watchByTag; the mapped row shape is the same as in watchAll.
   */
  public fun watchByTag(tagId: String): Query<WatchByTag> = watchByTag(tagId) { id, feed_id, title,
      url, published_at, created_at, is_read, is_starred ->
    WatchByTag(
      id,
      feed_id,
      title,
      url,
      published_at,
      created_at,
      is_read,
      is_starred
    )
  }

  /**
   * Articles from live feeds in one folder. WatchByFolderQuery resolves the folder id through
   * ks_id_remap before filtering.
   */
  public fun <T : Any> watchByFolder(folderId: String, mapper: (
    id: String,
    feed_id: String,
    title: String,
    url: String,
    published_at: Long?,
    created_at: Long,
    is_read: Long,
    is_starred: Long,
  ) -> T): Query<T> = WatchByFolderQuery(folderId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun watchByFolder(folderId: String): Query<WatchByFolder> = watchByFolder(folderId) { id,
      feed_id, title, url, published_at, created_at, is_read, is_starred ->
    WatchByFolder(
      id,
      feed_id,
      title,
      url,
      published_at,
      created_at,
      is_read,
      is_starred
    )
  }

  /**
   * Full article row looked up by exact id, with no remap resolution. An id known only as an
   * old_id in ks_id_remap matches nothing here; getByIdResolved handles that case. Positions 0..20
   * follow the SELECT list in GetByIdQuery, and nullable columns are read without !!.
   */
  public fun <T : Any> getById(id: String, mapper: (
    id: String,
    feed_id: String,
    guid: String,
    url: String,
    title: String,
    summary: String?,
    content: String?,
    author: String?,
    published_at: Long?,
    thumbnail_url: String?,
    is_read: Long,
    read_at: Long?,
    is_starred: Long,
    starred_at: Long?,
    cached_at: Long,
    search_text: String,
    updated_at: Long,
    created_at: Long,
    deleted_at: Long?,
    deleted_updated_at: Long?,
    body_updated_at: Long?,
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getLong(20)
    )
  }

  /**
   * The lambda names its first parameter id_ so that it differs from the method's id argument.
   */
  public fun getById(id: String): Query<Articles> = getById(id) { id_, feed_id, guid, url, title,
      summary, content, author, published_at, thumbnail_url, is_read, read_at, is_starred,
      starred_at, cached_at, search_text, updated_at, created_at, deleted_at, deleted_updated_at,
      body_updated_at ->
    Articles(
      id_,
      feed_id,
      guid,
      url,
      title,
      summary,
      content,
      author,
      published_at,
      thumbnail_url,
      is_read,
      read_at,
      is_starred,
      starred_at,
      cached_at,
      search_text,
      updated_at,
      created_at,
      deleted_at,
      deleted_updated_at,
      body_updated_at
    )
  }

  /**
   * [id] の現在の記事 ID を返す。未 remap なら入力値をそのまま返す。
   */
  public fun resolveId(id: String): Query<String> = ResolveIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Same 21 columns as getById, but the id goes through the remap chain first, so an old id
   * returns the row it was moved to. An id found in neither place is used as given and matches no
   * row.
   */
  public fun <T : Any> getByIdResolved(id: String, mapper: (
    id: String,
    feed_id: String,
    guid: String,
    url: String,
    title: String,
    summary: String?,
    content: String?,
    author: String?,
    published_at: Long?,
    thumbnail_url: String?,
    is_read: Long,
    read_at: Long?,
    is_starred: Long,
    starred_at: Long?,
    cached_at: Long,
    search_text: String,
    updated_at: Long,
    created_at: Long,
    deleted_at: Long?,
    deleted_updated_at: Long?,
    body_updated_at: Long?,
  ) -> T): Query<T> = GetByIdResolvedQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getLong(20)
    )
  }

  /**
   * Typed form: maps the resolved row into Articles.
   */
  public fun getByIdResolved(id: String): Query<Articles> = getByIdResolved(id) { id_, feed_id,
      guid, url, title, summary, content, author, published_at, thumbnail_url, is_read, read_at,
      is_starred, starred_at, cached_at, search_text, updated_at, created_at, deleted_at,
      deleted_updated_at, body_updated_at ->
    Articles(
      id_,
      feed_id,
      guid,
      url,
      title,
      summary,
      content,
      author,
      published_at,
      thumbnail_url,
      is_read,
      read_at,
      is_starred,
      starred_at,
      cached_at,
      search_text,
      updated_at,
      created_at,
      deleted_at,
      deleted_updated_at,
      body_updated_at
    )
  }

  /**
   * 記事の remap のうち old_id が指定集合に含まれる行 (old_id, new_id) を返す。
   */
  public fun <T : Any> movedIdsIn(old_id: Collection<String>, mapper: (
    oldId: String,
    newId: String,
  ) -> T): Query<T> = MovedIdsInQuery(old_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Typed form: pairs each remap row into MovedIdsIn.
   */
  public fun movedIdsIn(old_id: Collection<String>): Query<MovedIdsIn> = movedIdsIn(old_id) {
      oldId, newId ->
    MovedIdsIn(
      oldId,
      newId
    )
  }

  /**
   * 記事の remap のうち new_id が指定集合に含まれる行 (old_id, new_id) を返す。
   */
  public fun <T : Any> rekeysOnto(new_id: Collection<String>, mapper: (
    oldId: String,
    newId: String,
  ) -> T): Query<T> = RekeysOntoQuery(new_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  /**
   * Typed form: pairs each remap row into RekeysOnto.
   */
  public fun rekeysOnto(new_id: Collection<String>): Query<RekeysOnto> = rekeysOnto(new_id) { oldId,
      newId ->
    RekeysOnto(
      oldId,
      newId
    )
  }

  /**
   * Compact list rows for an exact set of ids. There is no remap and no liveness filter, so
   * soft-deleted rows come back too. The statement has no ORDER BY, so row order is whatever
   * SQLite produces, not the order of the input collection.
   */
  public fun <T : Any> getListRowsByIds(id: Collection<String>, mapper: (
    id: String,
    feed_id: String,
    title: String,
    url: String,
    published_at: Long?,
    created_at: Long,
    is_read: Long,
    is_starred: Long,
  ) -> T): Query<T> = GetListRowsByIdsQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Typed form of getListRowsByIds; the lambda's id_ avoids clashing with the collection argument
   * id.
   */
  public fun getListRowsByIds(id: Collection<String>): Query<GetListRowsByIds> =
      getListRowsByIds(id) { id_, feed_id, title, url, published_at, created_at, is_read, is_starred
      ->
    GetListRowsByIds(
      id_,
      feed_id,
      title,
      url,
      published_at,
      created_at,
      is_read,
      is_starred
    )
  }

  /**
   * Read and star flags for the given ids, limited to live rows. Ids of missing rows, or of
   * soft-deleted unstarred rows, are simply absent from the result, not returned with default
   * flags.
   */
  public fun <T : Any> aliveFlagsIn(id: Collection<String>, mapper: (
    id: String,
    is_read: Long,
    is_starred: Long,
  ) -> T): Query<T> = AliveFlagsInQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun aliveFlagsIn(id: Collection<String>): Query<AliveFlagsIn> = aliveFlagsIn(id) { id_,
      is_read, is_starred ->
    AliveFlagsIn(
      id_,
      is_read,
      is_starred
    )
  }

  /**
   * Ids of live articles in any of the given feeds. Feed ids are matched exactly, with no remap
   * lookup.
   */
  public fun idsByFeeds(feed_id: Collection<String>): Query<String> = IdsByFeedsQuery(feed_id) {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * articles の最大 rowid を返す (行がなければ 0)。
   */
  public fun maxRowId(): Query<Long> = Query(1_365_707_662, arrayOf("articles"), driver,
      "articles.sq", "maxRowId", "SELECT COALESCE(MAX(rowid), 0) FROM articles") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns those of the given ids whose rowid is above rowid. Take the bound from maxRowId before
   * a batch of inserts. Rows that insert updated in place keep their old rowid and are left out,
   * and freshly inserted rows are included. Example: maxRowId gives 40, then A is inserted as
   * rowid 41 and B updates its row at rowid 12; asking about [A, B] returns [A].
   */
  public fun idsInsertedAfter(rowid: Long, id: Collection<String>): Query<String> =
      IdsInsertedAfterQuery(rowid, id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Looks up the (feed_id, guid) pair that insert's ON CONFLICT clause treats as the conflict key.
   * Both values are matched exactly; the feed id does not pass through ks_id_remap here.
   */
  public fun <T : Any> getByFeedAndGuid(
    feed_id: String,
    guid: String,
    mapper: (
      id: String,
      feed_id: String,
      guid: String,
      url: String,
      title: String,
      summary: String?,
      content: String?,
      author: String?,
      published_at: Long?,
      thumbnail_url: String?,
      is_read: Long,
      read_at: Long?,
      is_starred: Long,
      starred_at: Long?,
      cached_at: Long,
      search_text: String,
      updated_at: Long,
      created_at: Long,
      deleted_at: Long?,
      deleted_updated_at: Long?,
      body_updated_at: Long?,
    ) -> T,
  ): Query<T> = GetByFeedAndGuidQuery(feed_id, guid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getLong(13),
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getLong(20)
    )
  }

  /**
   * The lambda names its parameters feed_id_ and guid_ so they differ from the method's arguments
   * of the same names.
   */
  public fun getByFeedAndGuid(feed_id: String, guid: String): Query<Articles> =
      getByFeedAndGuid(feed_id, guid) { id, feed_id_, guid_, url, title, summary, content, author,
      published_at, thumbnail_url, is_read, read_at, is_starred, starred_at, cached_at, search_text,
      updated_at, created_at, deleted_at, deleted_updated_at, body_updated_at ->
    Articles(
      id,
      feed_id_,
      guid_,
      url,
      title,
      summary,
      content,
      author,
      published_at,
      thumbnail_url,
      is_read,
      read_at,
      is_starred,
      starred_at,
      cached_at,
      search_text,
      updated_at,
      created_at,
      deleted_at,
      deleted_updated_at,
      body_updated_at
    )
  }

  /**
   * Guids of every article in a feed, soft-deleted ones included, since there is no liveness
   * filter.
   */
  public fun getGuidsByFeed(feed_id: String): Query<String> = GetGuidsByFeedQuery(feed_id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Count of unread live articles in live feeds. The filter is the same as watchAll's plus is_read
   * = 0, so the count matches the unread rows in that list. It is registered on both tables, so
   * deleting a feed updates the count.
   */
  public fun watchUnreadCount(): Query<Long> = Query(1_808_588_622, arrayOf("articles", "feeds"),
      driver, "articles.sq", "watchUnreadCount",
      """
      |SELECT COUNT(*) FROM articles a
      |INNER JOIN feeds f ON f.id = a.feed_id
      |WHERE a.is_read = 0 AND f.deleted_at IS NULL AND (a.deleted_at IS NULL OR a.is_starred = 1)
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the count of unread starred articles.
   */
  public fun watchStarredUnreadCount(): Query<Long> = Query(-952_168_525, arrayOf("articles"), driver,
      "articles.sq", "watchStarredUnreadCount",
      """
      |SELECT COUNT(*) FROM articles WHERE is_read = 0 AND is_starred = 1 AND (deleted_at IS NULL OR is_starred = 1)
      """.trimMargin()) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts every row, soft-deleted ones included.
   */
  public fun countArticles(): Query<Long> = Query(-662_368_113, arrayOf("articles"), driver,
      "articles.sq", "countArticles", "SELECT COUNT(*) FROM articles") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Unread live articles counted per feed. A feed with no unread articles produces no row rather
   * than a 0. Feeds is not joined, so counts for soft-deleted feeds still appear.
   */
  public fun <T : Any> watchUnreadCountsByFeed(mapper: (feed_id: String, cnt: Long) -> T): Query<T> =
      Query(-29_566_502, arrayOf("articles"), driver, "articles.sq", "watchUnreadCountsByFeed",
      """
      |SELECT feed_id, COUNT(*) AS cnt FROM articles WHERE is_read = 0 AND (deleted_at IS NULL OR is_starred = 1) GROUP BY feed_id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun watchUnreadCountsByFeed(): Query<WatchUnreadCountsByFeed> = watchUnreadCountsByFeed {
      feed_id, cnt ->
    WatchUnreadCountsByFeed(
      feed_id,
      cnt
    )
  }

  /**
   * Unread live articles counted per tag, through feed_tags links that are not soft-deleted. An
   * article counts once for each tag its feed carries. Feed deletion is not checked in this query.
   */
  public fun <T : Any> watchUnreadCountsByTag(mapper: (tag_id: String, cnt: Long) -> T): Query<T> =
      Query(-693_677_090, arrayOf("feed_tags", "articles"), driver, "articles.sq",
      "watchUnreadCountsByTag",
      """
      |SELECT ft.tag_id, COUNT(*) AS cnt
      |FROM articles a
      |INNER JOIN feed_tags ft ON ft.feed_id = a.feed_id
      |WHERE a.is_read = 0 AND ft.deleted_at IS NULL AND (a.deleted_at IS NULL OR a.is_starred = 1)
      |GROUP BY ft.tag_id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun watchUnreadCountsByTag(): Query<WatchUnreadCountsByTag> = watchUnreadCountsByTag {
      tag_id, cnt ->
    WatchUnreadCountsByTag(
      tag_id,
      cnt
    )
  }

  /**
   * Unread live articles counted per folder, over live feeds. Feeds with a NULL folder_id are
   * filtered out, so the GROUP BY never yields a NULL key for the !! on column 0.
   */
  public fun <T : Any> watchUnreadCountsByFolder(mapper: (folderId: String, cnt: Long) -> T):
      Query<T> = Query(1_660_809_642, arrayOf("feeds", "articles"), driver, "articles.sq",
      "watchUnreadCountsByFolder",
      """
      |SELECT f.folder_id, COUNT(*) AS cnt
      |FROM articles a
      |INNER JOIN feeds f ON f.id = a.feed_id
      |WHERE a.is_read = 0 AND f.folder_id IS NOT NULL AND f.deleted_at IS NULL AND (a.deleted_at IS NULL OR a.is_starred = 1)
      |GROUP BY f.folder_id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun watchUnreadCountsByFolder(): Query<WatchUnreadCountsByFolder> =
      watchUnreadCountsByFolder { folderId, cnt ->
    WatchUnreadCountsByFolder(
      folderId,
      cnt
    )
  }

  /**
   * SQLite reports the rowid of the latest successful INSERT on the current connection, so read
   * this right after insert or insertIfAbsent. The query is built without table names, so nothing
   * notifies it and it cannot be observed.
   */
  public fun lastRowId(): ExecutableQuery<Long> = Query(1_998_582_082, driver, "articles.sq",
      "lastRowId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Upserts an article keyed by (feed_id, guid). A new pair inserts the whole row. An existing
   * pair refreshes only the content fields, cached_at, search_text and updated_at. It keeps that
   * row's id, read and star state, created_at and deletion fields. The QueryResult carries the
   * driver's affected-row count.
   */
  public fun insert(
    id: String,
    feed_id: String,
    guid: String,
    url: String,
    title: String,
    summary: String?,
    content: String?,
    author: String?,
    published_at: Long?,
    thumbnail_url: String?,
    is_read: Long,
    read_at: Long?,
    is_starred: Long,
    starred_at: Long?,
    cached_at: Long,
    search_text: String,
    updated_at: Long,
    created_at: Long,
  ): QueryResult<Long> {
    // The feed id is used as is when that feed exists, else the new_id mapped from it, else the
    // raw value. body_updated_at moves only when a visible field really changes; IS NOT treats two
    // NULLs as equal. Example: stored body_updated_at 500, incoming stamp 300 with a changed title
    // gives MAX(300, 501) = 501, while an unchanged body keeps 500.
    val result = driver.execute(1_539_001_334, """
        |INSERT INTO articles (
        |    id, feed_id, guid, url, title, summary, content, author, published_at,
        |    thumbnail_url, is_read, read_at, is_starred, starred_at, cached_at,
        |    search_text, updated_at, created_at, body_updated_at
        |) VALUES (?, COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(feed_id, guid) DO UPDATE SET
        |    url = excluded.url,
        |    title = excluded.title,
        |    summary = excluded.summary,
        |    content = excluded.content,
        |    author = excluded.author,
        |    published_at = excluded.published_at,
        |    thumbnail_url = excluded.thumbnail_url,
        |    cached_at = excluded.cached_at,
        |    search_text = excluded.search_text,
        |    updated_at = excluded.updated_at,
        |    body_updated_at = CASE
        |        WHEN url IS NOT excluded.url
        |            OR title IS NOT excluded.title
        |            OR summary IS NOT excluded.summary
        |            OR content IS NOT excluded.content
        |            OR author IS NOT excluded.author
        |            OR published_at IS NOT excluded.published_at
        |            OR thumbnail_url IS NOT excluded.thumbnail_url
        |        THEN MAX(excluded.body_updated_at, COALESCE(body_updated_at, 0) + 1)
        |        ELSE body_updated_at
        |    END
        """.trimMargin(), 21) {
          // Binding indexes follow the placeholders: index 0 is the article id, and indexes 1 to 3
          // all feed the feed-resolution COALESCE.
          bindString(0, id)
          bindString(1, feed_id)
          bindString(2, feed_id)
          bindString(3, feed_id)
          // From here on, each index follows the column list: guid through created_at.
          bindString(4, guid)
          bindString(5, url)
          bindString(6, title)
          bindString(7, summary)
          bindString(8, content)
          bindString(9, author)
          bindLong(10, published_at)
          bindString(11, thumbnail_url)
          bindLong(12, is_read)
          bindLong(13, read_at)
          bindLong(14, is_starred)
          bindLong(15, starred_at)
          bindLong(16, cached_at)
          bindString(17, search_text)
          bindLong(18, updated_at)
          bindLong(19, created_at)
          // The last placeholder is body_updated_at and takes updated_at. A new row therefore
          // starts with a body stamp equal to updated_at, and on conflict this value is
          // excluded.body_updated_at in the CASE.
          bindLong(20, updated_at)
        }
    // Only observers registered on articles or sync_outbox re-run. A query registered solely on
    // feeds or ks_id_remap is not notified by this write.
    notifyQueries(1_539_001_334) { emit ->
      emit("articles")
      // sync_outbox is announced even though the statement names only articles, so outbox
      // observers refresh after every article write.
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Same row shape and feed resolution as insert, but an existing (feed_id, guid) is left
   * untouched. Local read and star state, and any stored content, are therefore never overwritten.
   * The affected-row count is 0 when the pair already existed.
   */
  public fun insertIfAbsent(
    id: String,
    feed_id: String,
    guid: String,
    url: String,
    title: String,
    summary: String?,
    content: String?,
    author: String?,
    published_at: Long?,
    thumbnail_url: String?,
    is_read: Long,
    read_at: Long?,
    is_starred: Long,
    starred_at: Long?,
    cached_at: Long,
    search_text: String,
    updated_at: Long,
    created_at: Long,
  ): QueryResult<Long> {
    // DO NOTHING skips only a conflict on (feed_id, guid). A clash on any other constraint is not
    // covered by this clause.
    val result = driver.execute(511_323_340, """
        |INSERT INTO articles (
        |    id, feed_id, guid, url, title, summary, content, author, published_at,
        |    thumbnail_url, is_read, read_at, is_starred, starred_at, cached_at,
        |    search_text, updated_at, created_at, body_updated_at
        |) VALUES (?, COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(feed_id, guid) DO NOTHING
        """.trimMargin(), 21) {
          bindString(0, id)
          bindString(1, feed_id)
          bindString(2, feed_id)
          bindString(3, feed_id)
          bindString(4, guid)
          bindString(5, url)
          bindString(6, title)
          bindString(7, summary)
          bindString(8, content)
          bindString(9, author)
          bindLong(10, published_at)
          bindString(11, thumbnail_url)
          bindLong(12, is_read)
          bindLong(13, read_at)
          bindLong(14, is_starred)
          bindLong(15, starred_at)
          bindLong(16, cached_at)
          bindString(17, search_text)
          bindLong(18, updated_at)
          bindLong(19, created_at)
          // As in insert, body_updated_at starts equal to updated_at.
          bindLong(20, updated_at)
        }
    notifyQueries(511_323_340) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Sets the read flag of one article, resolving an old id through ks_id_remap. The trailing
   * is_read <> ? makes a call that would not change the flag a no-op: no row matches, so read_at
   * and updated_at stay put and the count is 0.
   */
  public fun updateReadStatus(
    is_read: Long,
    read_at: Long?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    // read_at takes MAX(given, old + 1), so it only ever rises. Example: a stored 100 with 50
    // given yields 101, 200 given yields 200, and with no stored stamp the result is MAX(given,
    // 1). SQLite's multi-argument MAX returns NULL if any argument is NULL, so passing null
    // read_at clears it.
    val result = driver.execute(1_100_372_942, """
        |UPDATE articles SET is_read = ?, read_at = MAX(?, COALESCE(read_at, 0) + 1), updated_at = ? WHERE id = COALESCE((SELECT id FROM articles WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'article' AND old_id = ?), ?) AND is_read <> ?
        """.trimMargin(), 7) {
          bindLong(0, is_read)
          bindLong(1, read_at)
          bindLong(2, updated_at)
          // Indexes 3 to 5 bind the same id for the three COALESCE steps: the exact match, the
          // remap key, and the fallback.
          bindString(3, id)
          bindString(4, id)
          bindString(5, id)
          // Same value as index 0, used by the no-op guard.
          bindLong(6, is_read)
        }
    notifyQueries(1_100_372_942) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * 対象は生存行 (deleted_at IS NULL OR is_starred = 1) かつ is_read = 0 の行。
   * [id] は remap 前の旧 ID でも、その移送先の行に一致する。
   */
  public fun updateReadStatusByIds(
    read_at: Long?,
    updated_at: Long,
    id: Collection<String>,
  ): QueryResult<Long> {
    // Two placeholder lists of the same size: one for direct ids, and one for old ids looked up in
    // ks_id_remap. Every id is bound into both.
    val idIndexes = createArguments(count = id.size)
    val idIndexes2 = createArguments(count = id.size)
    // The SQL text depends on id.size, so no fixed statement identifier is passed. The argument
    // count is two timestamps plus the ids twice. Example with ids [a, b]: read_at at 0,
    // updated_at at 1, a and b at 2 and 3 for the direct list, and at 4 and 5 for the remap list.
    val result = driver.execute(null, """
    |UPDATE articles SET is_read = 1, read_at = MAX(?, COALESCE(read_at, 0) + 1), updated_at = ? WHERE (id IN $idIndexes OR id IN (SELECT new_id FROM ks_id_remap WHERE kind = 'article' AND old_id IN $idIndexes2)) AND is_read = 0 AND (deleted_at IS NULL OR is_starred = 1)
    """.trimMargin(), id.size + 2 + id.size) {
      bindLong(0, read_at)
      bindLong(1, updated_at)
      id.forEachIndexed { index, id_ ->
        bindString(index + 2, id_)
      }
      // The offset 2 + id.size starts the second pass right after the first list of ids.
      id.forEachIndexed { index, id_ ->
        bindString(index + 2 + id.size, id_)
      }
    }
    notifyQueries(-125_107_277) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Sets the star flag of one article, with old ids resolved as usual. Starring leaves deletion
   * alone. Unstarring also revives a soft-deleted row: it clears deleted_at and bumps
   * deleted_updated_at, since a row that is both deleted and unstarred fails the liveness test
   * used by the lists.
   */
  public fun updateStarStatus(
    is_starred: Long,
    starred_at: Long?,
    updated_at: Long,
    id: String,
  ): QueryResult<Long> {
    // Every SET expression reads the row as it was before the update. The deleted_updated_at CASE
    // therefore still sees the old deleted_at, even though the same statement clears deleted_at.
    // Example: unstarring a row with deleted_at 900 and deleted_updated_at 950, given starred_at
    // 960, sets deleted_updated_at to MAX(960, 951) = 960 and deleted_at to NULL.
    val result = driver.execute(-898_004_086, """
        |UPDATE articles SET is_starred = ?,
        |    starred_at = MAX(?, COALESCE(starred_at, 0) + 1),
        |    deleted_updated_at = CASE WHEN ? = 0 AND deleted_at IS NOT NULL
        |        THEN MAX(?, COALESCE(deleted_updated_at, 0) + 1)
        |        ELSE deleted_updated_at END,
        |    deleted_at = CASE WHEN ? = 0 THEN NULL ELSE deleted_at END,
        |    updated_at = ?
        |WHERE id = COALESCE((SELECT id FROM articles WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'article' AND old_id = ?), ?) AND is_starred <> ?
        """.trimMargin(), 10) {
          bindLong(0, is_starred)
          bindLong(1, starred_at)
          // is_starred is bound again for both CASE tests and for the no-op guard. starred_at is
          // also reused as the candidate stamp for deleted_updated_at.
          bindLong(2, is_starred)
          bindLong(3, starred_at)
          bindLong(4, is_starred)
          bindLong(5, updated_at)
          bindString(6, id)
          bindString(7, id)
          bindString(8, id)
          bindLong(9, is_starred)
        }
    notifyQueries(-898_004_086) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Marks every unread live article in a live feed as read. Feed liveness is tested with a
   * correlated EXISTS on the article's feed row. read_at follows the same MAX rule as
   * updateReadStatus.
   */
  public fun markAllReadAll(read_at: Long?, updated_at: Long): QueryResult<Long> {
    val result = driver.execute(-370_675_148, """
        |UPDATE articles SET is_read = 1, read_at = MAX(?, COALESCE(read_at, 0) + 1), updated_at = ?
        |WHERE is_read = 0 AND (deleted_at IS NULL OR is_starred = 1)
        |  AND EXISTS (SELECT 1 FROM feeds f WHERE f.id = articles.feed_id AND f.deleted_at IS NULL)
        """.trimMargin(), 2) {
          bindLong(0, read_at)
          bindLong(1, updated_at)
        }
    notifyQueries(-370_675_148) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * [feed_id] が remap 済みの旧 ID なら移送先のフィード ID に解決して適用する。
   */
  public fun markAllReadByFeed(
    read_at: Long?,
    updated_at: Long,
    feed_id: String,
  ): QueryResult<Long> {
    // The feed id resolves as in insert: the exact feed first, then the remap, then the raw value.
    // Whether the feed itself is soft-deleted is not checked here.
    val result = driver.execute(-382_812_894, """
        |UPDATE articles SET is_read = 1, read_at = MAX(?, COALESCE(read_at, 0) + 1), updated_at = ? WHERE feed_id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?) AND is_read = 0 AND (deleted_at IS NULL OR is_starred = 1)
        """.trimMargin(), 5) {
          bindLong(0, read_at)
          bindLong(1, updated_at)
          // The same feed id fills all three COALESCE steps.
          bindString(2, feed_id)
          bindString(3, feed_id)
          bindString(4, feed_id)
        }
    notifyQueries(-382_812_894) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Marks unread live articles as read in every live feed that carries the tag through a live
   * feed_tags link. The tag id resolves against tags, then ks_id_remap with kind 'tag', then as
   * given.
   */
  public fun markAllReadByTag(
    read_at: Long?,
    updated_at: Long,
    tag_id: String,
  ): QueryResult<Long> {
    // IN tests membership, so an article is updated at most once even if its feed matches through
    // several links.
    val result = driver.execute(264_759_190, """
        |UPDATE articles SET is_read = 1, read_at = MAX(?, COALESCE(read_at, 0) + 1), updated_at = ?
        |WHERE is_read = 0 AND (deleted_at IS NULL OR is_starred = 1) AND feed_id IN (
        |    SELECT ft.feed_id FROM feed_tags ft
        |    INNER JOIN feeds f ON f.id = ft.feed_id
        |    WHERE ft.tag_id = COALESCE((SELECT id FROM tags WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?) AND ft.deleted_at IS NULL AND f.deleted_at IS NULL
        |)
        """.trimMargin(), 5) {
          bindLong(0, read_at)
          bindLong(1, updated_at)
          bindString(2, tag_id)
          bindString(3, tag_id)
          bindString(4, tag_id)
        }
    notifyQueries(264_759_190) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * [folder_id] が remap 済みの旧 ID なら移送先のフォルダ ID に解決し、
   * その配下の生存フィードの記事に適用する。
   */
  public fun markAllReadByFolder(
    read_at: Long?,
    updated_at: Long,
    folder_id: String,
  ): QueryResult<Long> {
    // Only feeds placed directly in the folder are matched, and feeds with deleted_at set are left
    // out.
    val result = driver.execute(1_493_443_314, """
        |UPDATE articles SET is_read = 1, read_at = MAX(?, COALESCE(read_at, 0) + 1), updated_at = ?
        |WHERE is_read = 0 AND (deleted_at IS NULL OR is_starred = 1) AND feed_id IN (
        |    SELECT id FROM feeds WHERE folder_id = COALESCE((SELECT id FROM folders WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?), ?) AND deleted_at IS NULL
        |)
        """.trimMargin(), 5) {
          bindLong(0, read_at)
          bindLong(1, updated_at)
          bindString(2, folder_id)
          bindString(3, folder_id)
          bindString(4, folder_id)
        }
    notifyQueries(1_493_443_314) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Soft-deletes unstarred articles cached before [cached_at],
   * keeping the newest 10 live articles of each feed.
   */
  public fun softDeleteExpired(
    deleted_at: Long?,
    deleted_updated_at: Long?,
    updated_at: Long,
    cached_at: Long,
  ): QueryResult<Long> {
    // The ranking subquery counts starred live rows too, so they can take some of the ten kept
    // slots. Example: a feed has 12 live articles, the newest 2 starred. Ranks 1..10 are kept, and
    // the unstarred articles at ranks 11 and 12 are soft-deleted if cached before the cutoff. A
    // feed with ten or fewer live articles loses none. deleted_updated_at follows the MAX(given,
    // old + 1) rule.
    val result = driver.execute(-668_655_213, """
        |UPDATE articles
        |SET deleted_at = ?, deleted_updated_at = MAX(?, COALESCE(deleted_updated_at, 0) + 1), updated_at = ?
        |WHERE is_starred = 0
        |  AND deleted_at IS NULL
        |  AND cached_at < ?
        |  AND id NOT IN (
        |      SELECT id FROM (
        |          SELECT id, ROW_NUMBER() OVER (
        |              PARTITION BY feed_id
        |              ORDER BY published_at DESC, created_at DESC, id DESC
        |          ) AS rn
        |          FROM articles
        |          WHERE deleted_at IS NULL
        |      )
        |      WHERE rn <= 10
        |  )
        """.trimMargin(), 4) {
          bindLong(0, deleted_at)
          bindLong(1, deleted_updated_at)
          bindLong(2, updated_at)
          bindLong(3, cached_at)
        }
    notifyQueries(-668_655_213) { emit ->
      emit("articles")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Holds the bound feed id for watchByFeed. It listens on articles and ks_id_remap, so adding a
   * remap for the watched id re-runs the query.
   */
  private inner class WatchByFeedQuery<out T : Any>(
    public val feed_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", "ks_id_remap", listener = listener)
    }

    /**
     * The remap is consulted first: if feed_id appears as an old feed id, its new_id is used,
     * otherwise feed_id itself. Feeds is not joined, so articles of a soft-deleted feed are still
     * listed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_111_393_497, """
    |SELECT id, feed_id, title, url, published_at, created_at, is_read, is_starred
    |FROM articles WHERE feed_id = COALESCE((SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?) AND (deleted_at IS NULL OR is_starred = 1)
    |ORDER BY published_at DESC, created_at DESC, id DESC
    """.trimMargin(), mapper, 2) {
      // Both placeholders take the same value: the remap lookup key and the fallback.
      bindString(0, feed_id)
      bindString(1, feed_id)
    }

    /**
     * The label shown when this query is printed or logged.
     */
    override fun toString(): String = "articles.sq:watchByFeed"
  }

  /**
   * Holds the bound tag id for watchByTag.
   */
  private inner class WatchByTagQuery<out T : Any>(
    public val tagId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on all four tables it reads, so changes to tag links, feed deletion or remaps
     * refresh the list.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("articles", "feeds", "feed_tags", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", "feeds", "feed_tags", "ks_id_remap", listener = listener)
    }

    /**
     * tagId goes through ks_id_remap with kind 'tag' and otherwise is used as given; the tags
     * table is not consulted. Both the feed link and the feed must be live, and the article must
     * pass the liveness test.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-206_643_471, """
    |SELECT a.id, a.feed_id, a.title, a.url, a.published_at, a.created_at, a.is_read, a.is_starred
    |FROM articles a
    |INNER JOIN feeds f ON f.id = a.feed_id
    |INNER JOIN feed_tags ft ON ft.feed_id = f.id
    |WHERE ft.tag_id = COALESCE((SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?)
    |    AND ft.deleted_at IS NULL AND f.deleted_at IS NULL AND (a.deleted_at IS NULL OR a.is_starred = 1)
    |ORDER BY a.published_at DESC, a.created_at DESC, a.id DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, tagId)
      bindString(1, tagId)
    }

    override fun toString(): String = "articles.sq:watchByTag"
  }

  /**
   * Holds the bound folder id for watchByFolder. It listens on feeds as well, so moving a feed
   * between folders re-runs the query.
   */
  private inner class WatchByFolderQuery<out T : Any>(
    public val folderId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", "feeds", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", "feeds", "ks_id_remap", listener = listener)
    }

    /**
     * folderId goes through ks_id_remap with kind 'folder' and otherwise is used as given; the
     * folders table is not read.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_815_139_913, """
    |SELECT a.id, a.feed_id, a.title, a.url, a.published_at, a.created_at, a.is_read, a.is_starred
    |FROM articles a
    |INNER JOIN feeds f ON f.id = a.feed_id
    |WHERE f.folder_id = COALESCE((SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?), ?)
    |    AND f.deleted_at IS NULL AND (a.deleted_at IS NULL OR a.is_starred = 1)
    |ORDER BY a.published_at DESC, a.created_at DESC, a.id DESC
    """.trimMargin(), mapper, 2) {
      bindString(0, folderId)
      bindString(1, folderId)
    }

    override fun toString(): String = "articles.sq:watchByFolder"
  }

  /**
   * Holds the id for getById. It listens only on articles, since the lookup is exact.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", listener = listener)
    }

    /**
     * This query has no liveness filter, so a soft-deleted row is still returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_568_382_293, """SELECT articles.id, articles.feed_id, articles.guid, articles.url, articles.title, articles.summary, articles.content, articles.author, articles.published_at, articles.thumbnail_url, articles.is_read, articles.read_at, articles.is_starred, articles.starred_at, articles.cached_at, articles.search_text, articles.updated_at, articles.created_at, articles.deleted_at, articles.deleted_updated_at, articles.body_updated_at FROM articles WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "articles.sq:getById"
  }

  /**
   * Holds the id for resolveId. It listens on ks_id_remap as well, because a new mapping changes
   * the result.
   */
  private inner class ResolveIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", "ks_id_remap", listener = listener)
    }

    /**
     * A SELECT without FROM, so it always yields exactly one row. Its last COALESCE argument is
     * the bound non-null id, so resolveId's !! never meets NULL; an unknown id comes back
     * unchanged.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_993_846_326, """SELECT COALESCE((SELECT id FROM articles WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'article' AND old_id = ?), ?)""",
        mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, id)
    }

    override fun toString(): String = "articles.sq:resolveId"
  }

  /**
   * Holds the id for getByIdResolved. It is registered on both tables the lookup reads.
   */
  private inner class GetByIdResolvedQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", "ks_id_remap", listener = listener)
    }

    /**
     * The resolution chain is the same as in ResolveIdQuery, followed by a fetch of the full row.
     * There is no liveness filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(171_616_195, """
    |SELECT articles.id, articles.feed_id, articles.guid, articles.url, articles.title, articles.summary, articles.content, articles.author, articles.published_at, articles.thumbnail_url, articles.is_read, articles.read_at, articles.is_starred, articles.starred_at, articles.cached_at, articles.search_text, articles.updated_at, articles.created_at, articles.deleted_at, articles.deleted_updated_at, articles.body_updated_at FROM articles
    |WHERE id = COALESCE((SELECT id FROM articles WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'article' AND old_id = ?), ?)
    """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, id)
    }

    override fun toString(): String = "articles.sq:getByIdResolved"
  }

  /**
   * Holds the old ids for movedIdsIn. Only remap rows are read, so only ks_id_remap changes re-run
   * it.
   */
  private inner class MovedIdsInQuery<out T : Any>(
    public val old_id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ks_id_remap", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds the parenthesized placeholder list with one ? per id. The SQL text
      // therefore varies with the count, and the statement identifier is null.
      val oldIdIndexes = createArguments(count = old_id.size)
      return driver.executeQuery(null, """SELECT old_id, new_id FROM ks_id_remap WHERE kind = 'article' AND old_id IN $oldIdIndexes""",
          mapper, old_id.size) {
        // Ids are bound at indexes 0..n-1, in the collection's iteration order.
        old_id.forEachIndexed { index, old_id_ ->
          bindString(index + 0, old_id_)
        }
      }
    }

    override fun toString(): String = "articles.sq:movedIdsIn"
  }

  /**
   * Holds the new ids for rekeysOnto.
   */
  private inner class RekeysOntoQuery<out T : Any>(
    public val new_id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ks_id_remap", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val newIdIndexes = createArguments(count = new_id.size)
      // Reverse lookup limited to kind 'article': every old id that was mapped onto one of the
      // given ids. Several old ids can point at the same new_id, giving several rows for it.
      return driver.executeQuery(null, """SELECT old_id, new_id FROM ks_id_remap WHERE kind = 'article' AND new_id IN $newIdIndexes""",
          mapper, new_id.size) {
        new_id.forEachIndexed { index, new_id_ ->
          bindString(index + 0, new_id_)
        }
      }
    }

    override fun toString(): String = "articles.sq:rekeysOnto"
  }

  /**
   * Holds the ids for getListRowsByIds.
   */
  private inner class GetListRowsByIdsQuery<out T : Any>(
    public val id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // One placeholder per id; the collection is bound in iteration order from index 0.
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, """
      |SELECT id, feed_id, title, url, published_at, created_at, is_read, is_starred
      |FROM articles WHERE id IN $idIndexes
      """.trimMargin(), mapper, id.size) {
        id.forEachIndexed { index, id_ ->
          bindString(index + 0, id_)
        }
      }
    }

    override fun toString(): String = "articles.sq:getListRowsByIds"
  }

  /**
   * Holds the ids for aliveFlagsIn.
   */
  private inner class AliveFlagsInQuery<out T : Any>(
    public val id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      // Ids are matched exactly, so an old id from ks_id_remap finds nothing here.
      return driver.executeQuery(null, "SELECT id, is_read, is_starred FROM articles WHERE id IN $idIndexes AND (deleted_at IS NULL OR is_starred = 1)",
          mapper, id.size) {
        id.forEachIndexed { index, id_ ->
          bindString(index + 0, id_)
        }
      }
    }

    override fun toString(): String = "articles.sq:aliveFlagsIn"
  }

  /**
   * Holds the feed ids for idsByFeeds.
   */
  private inner class IdsByFeedsQuery<out T : Any>(
    public val feed_id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val feed_idIndexes = createArguments(count = feed_id.size)
      // Soft-deleted articles are included only when starred, as in the list views.
      return driver.executeQuery(null, "SELECT id FROM articles WHERE feed_id IN $feed_idIndexes AND (deleted_at IS NULL OR is_starred = 1)",
          mapper, feed_id.size) {
        feed_id.forEachIndexed { index, feed_id_ ->
          bindString(index + 0, feed_id_)
        }
      }
    }

    override fun toString(): String = "articles.sq:idsByFeeds"
  }

  /**
   * Holds the rowid bound and the ids for idsInsertedAfter.
   */
  private inner class IdsInsertedAfterQuery<out T : Any>(
    public val rowid: Long,
    public val id: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", listener = listener)
    }

    /**
     * The rowid bound is bound at index 0, and the ids follow from index 1. Example: with 3 ids
     * the statement takes 4 arguments, the ids at indexes 1 to 3.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val idIndexes = createArguments(count = id.size)
      return driver.executeQuery(null, "SELECT id FROM articles WHERE rowid > ? AND id IN $idIndexes",
          mapper, id.size + 1) {
        bindLong(0, rowid)
        id.forEachIndexed { index, id_ ->
          bindString(index + 1, id_)
        }
      }
    }

    override fun toString(): String = "articles.sq:idsInsertedAfter"
  }

  /**
   * Holds the feed id and guid for getByFeedAndGuid.
   */
  private inner class GetByFeedAndGuidQuery<out T : Any>(
    public val feed_id: String,
    public val guid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", listener = listener)
    }

    /**
     * No liveness filter, so a soft-deleted article with the same pair is still found.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_263_111_694, """SELECT articles.id, articles.feed_id, articles.guid, articles.url, articles.title, articles.summary, articles.content, articles.author, articles.published_at, articles.thumbnail_url, articles.is_read, articles.read_at, articles.is_starred, articles.starred_at, articles.cached_at, articles.search_text, articles.updated_at, articles.created_at, articles.deleted_at, articles.deleted_updated_at, articles.body_updated_at FROM articles WHERE feed_id = ? AND guid = ?""",
        mapper, 2) {
      bindString(0, feed_id)
      bindString(1, guid)
    }

    override fun toString(): String = "articles.sq:getByFeedAndGuid"
  }

  /**
   * Holds the feed id for getGuidsByFeed.
   */
  private inner class GetGuidsByFeedQuery<out T : Any>(
    public val feed_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("articles", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("articles", listener = listener)
    }

    /**
     * Every guid of the feed comes back, including those of soft-deleted rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_303_847_610, "SELECT guid FROM articles WHERE feed_id = ?", mapper,
        1) {
      bindString(0, feed_id)
    }

    override fun toString(): String = "articles.sq:getGuidsByFeed"
  }
}
