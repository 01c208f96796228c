/*
 * Stores and reads per-feed fetch state: HTTP validators (etag, last_modified), a running error
 * count and the last error text, all in the feed_fetch_state table. Reads return SQLDelight Query
 * objects that listen on their tables and re-run when those tables are notified. Writes run one
 * SQL statement through the driver and then notify feed_fetch_state listeners, so open reads
 * refresh. Every write resolves its feed id with the same COALESCE: the id itself if it exists in
 * feeds, else its new_id from ks_id_remap for kind 'feed', else the raw id unchanged.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Feed_fetch_stateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 4 in SELECT order; feed_id and error_count are asserted
   * non-null with !!, so the mapper never sees null for them.
   */
  public fun <T : Any> getByFeedId(feed_id: String, mapper: (
    feed_id: String,
    etag: String?,
    last_modified: String?,
    error_count: Long,
    last_error: String?,
  ) -> T): Query<T> = GetByFeedIdQuery(feed_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)
    )
  }

  /**
   * Convenience overload that maps each row straight into a Feed_fetch_state in column order.
   */
  public fun getByFeedId(feed_id: String): Query<Feed_fetch_state> = getByFeedId(feed_id) { feed_id_, etag, last_modified, error_count, last_error ->
    Feed_fetch_state(
      feed_id_,
      etag,
      last_modified,
      error_count,
      last_error
    )
  }

  /**
   * Has no parameters, so it uses the base Query constructor with a fixed identifier and the table
   * list, which registers listeners on feed_fetch_state without a custom subclass.
   */
  public fun <T : Any> getAll(mapper: (
    feed_id: String,
    etag: String?,
    last_modified: String?,
    error_count: Long,
    last_error: String?,
  ) -> T): Query<T> = Query(-1_893_843_050, arrayOf("feed_fetch_state"), driver, "feed_fetch_state.sq", "getAll", """
      |SELECT feed_fetch_state.feed_id, feed_fetch_state.etag, feed_fetch_state.last_modified, feed_fetch_state.error_count, feed_fetch_state.last_error FROM feed_fetch_state
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)
    )
  }

  public fun getAll(): Query<Feed_fetch_state> = getAll { feed_id, etag, last_modified, error_count, last_error ->
    Feed_fetch_state(
      feed_id,
      etag,
      last_modified,
      error_count,
      last_error
    )
  }

  /**
   * Only id and title are asserted non-null; etag and last_modified come from a LEFT JOIN and are
   * null when the feed has no fetch-state row.
   */
  public fun <T : Any> storedValuesByUrl(url: String, mapper: (
    id: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    etag: String?,
    last_modified: String?,
  ) -> T): Query<T> = StoredValuesByUrlQuery(url) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  public fun storedValuesByUrl(url: String): Query<StoredValuesByUrl> = storedValuesByUrl(url) { id, site_url, title, description, favicon_url, etag, last_modified ->
    StoredValuesByUrl(
      id,
      site_url,
      title,
      description,
      favicon_url,
      etag,
      last_modified
    )
  }

  /**
   * Returns feeds with errors or a matching last_error; goneMarker picks how last_error is
   * compared (see WatchProblemsQuery).
   */
  public fun <T : Any> watchProblems(goneMarker: String?, mapper: (
    feed_id: String,
    error_count: Long,
    last_error: String?,
  ) -> T): Query<T> = WatchProblemsQuery(goneMarker) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)
    )
  }

  public fun watchProblems(goneMarker: String?): Query<WatchProblems> = watchProblems(goneMarker) { feed_id, error_count, last_error ->
    WatchProblems(
      feed_id,
      error_count,
      last_error
    )
  }

  /**
   * Insert feed_fetch_state row if missing, then update etag and last_modified.
   *
   * The `(SELECT new_id FROM ks_id_remap ...)` segment of the resolution
   * subquery lets a remapped old feed id still land on its current feed row.
   */
  public fun upsertValidators(
    etag: String?,
    last_modified: String?,
    feed_id: String,
    url: String,
  ): QueryResult<Long> {
    // The INSERT takes its row from a SELECT over feeds, so nothing is written unless the resolved
    // id names a feed whose url equals the url argument. Example: feed_id "a" is not in feeds,
    // ks_id_remap maps "a" to "b", and feed "b" has url u; the row is written for "b". If "b" has
    // a different url, no row is inserted or updated.
    val result = driver.execute(1_813_758_299, """
        |INSERT INTO feed_fetch_state (feed_id, etag, last_modified)
        |SELECT f.id, ?, ? FROM feeds f
        |WHERE f.id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
        |  AND f.url = ?
        |ON CONFLICT(feed_id) DO UPDATE SET
        |    etag = excluded.etag,
        |    last_modified = excluded.last_modified
        """.trimMargin(), 6) {
      // Bind indexes follow placeholder order in the SQL: the two values, then feed_id three times
      // for the three COALESCE branches, then the url filter.
      bindString(0, etag)
      bindString(1, last_modified)
      bindString(2, feed_id)
      bindString(3, feed_id)
      bindString(4, feed_id)
      bindString(5, url)
    }
    // Emitting feed_fetch_state re-runs every open query listening on that table, including
    // storedValuesByUrl, which listens on both feeds and feed_fetch_state.
    notifyQueries(1_813_758_299) { emit ->
      emit("feed_fetch_state")
    }
    return result
  }

  /**
   * Increment error count, storing the last error message. The inner
   * subquery resolves a remapped old feed id to its current id.
   */
  public fun incrementErrorCount(feed_id: String, last_error: String?): QueryResult<Long> {
    // Uses VALUES rather than a SELECT over feeds, so a row is written even when the id matches
    // neither feeds nor ks_id_remap; the raw id is then used. A new row starts at error_count 1;
    // an existing row goes up by one, e.g. 2 becomes 3. last_error is always replaced, even by
    // null.
    val result = driver.execute(-677_468_821, """
        |INSERT INTO feed_fetch_state (feed_id, error_count, last_error)
        |VALUES (COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?), 1, ?)
        |ON CONFLICT(feed_id) DO UPDATE SET
        |    error_count = error_count + 1,
        |    last_error = excluded.last_error
        """.trimMargin(), 4) {
      bindString(0, feed_id)
      bindString(1, feed_id)
      bindString(2, feed_id)
      bindString(3, last_error)
    }
    notifyQueries(-677_468_821) { emit ->
      emit("feed_fetch_state")
    }
    return result
  }

  /**
   * Marks a feed as gone by storing the supplied `last_error`, inserting the
   * row if missing. error_count is not changed.
   */
  public fun markGone(feed_id: String, last_error: String?): QueryResult<Long> {
    // The insert leaves error_count out and the conflict branch sets only last_error, so an
    // existing count is kept as it is.
    val result = driver.execute(-619_691_145, """
        |INSERT INTO feed_fetch_state (feed_id, last_error)
        |VALUES (COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?), ?)
        |ON CONFLICT(feed_id) DO UPDATE SET
        |    last_error = excluded.last_error
        """.trimMargin(), 4) {
      bindString(0, feed_id)
      bindString(1, feed_id)
      bindString(2, feed_id)
      bindString(3, last_error)
    }
    notifyQueries(-619_691_145) { emit ->
      emit("feed_fetch_state")
    }
    return result
  }

  /**
   * Resets error count and clears last_error.
   */
  public fun resetErrorCount(feed_id: String): QueryResult<Long> {
    // Plain UPDATE with no insert: if no row exists for the resolved id, nothing changes. etag and
    // last_modified are left as they are.
    val result = driver.execute(979_108_299, """
        |UPDATE feed_fetch_state SET error_count = 0, last_error = NULL WHERE feed_id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
        """.trimMargin(), 3) {
      bindString(0, feed_id)
      bindString(1, feed_id)
      bindString(2, feed_id)
    }
    notifyQueries(979_108_299) { emit ->
      emit("feed_fetch_state")
    }
    return result
  }

  /**
   * Matches feed_id exactly, with no ks_id_remap lookup, so a caller must pass the current id to
   * find the row.
   */
  private inner class GetByFeedIdQuery<out T : Any>(
    public val feed_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feed_fetch_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feed_fetch_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_855_928_901, """
        |SELECT feed_fetch_state.feed_id, feed_fetch_state.etag, feed_fetch_state.last_modified, feed_fetch_state.error_count, feed_fetch_state.last_error FROM feed_fetch_state WHERE feed_id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, feed_id)
    }

    override fun toString(): String = "feed_fetch_state.sq:getByFeedId"
  }

  /**
   * Listens on both joined tables because a change to either can change the feed columns or
   * validators it returns.
   */
  private inner class StoredValuesByUrlQuery<out T : Any>(
    public val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", "feed_fetch_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", "feed_fetch_state", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1_529_665_560, """
        |SELECT f.id, f.site_url, f.title, f.description, f.favicon_url, s.etag, s.last_modified
        |FROM feeds f
        |LEFT JOIN feed_fetch_state s ON s.feed_id = f.id
        |WHERE f.url = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, url)
    }

    override fun toString(): String = "feed_fetch_state.sq:storedValuesByUrl"
  }

  private inner class WatchProblemsQuery<out T : Any>(
    public val goneMarker: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feed_fetch_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feed_fetch_state", listener = listener)
    }

    /**
     * The SQL text changes with goneMarker, so no fixed statement identifier is passed. With null
     * the clause becomes last_error IS NULL, because = NULL never matches in SQL. With a value
     * such as one written by markGone, it matches rows whose last_error equals it. Either way,
     * rows with error_count above zero are always returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """
    |SELECT feed_id, error_count, last_error FROM feed_fetch_state
    |WHERE error_count > 0 OR last_error ${ if (goneMarker == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, goneMarker)
    }

    override fun toString(): String = "feed_fetch_state.sq:watchProblems"
  }
}
