/*
 * Reads and writes rows of the SQLite feeds table through a SqlDriver. Reads come back as
 * observable Query objects, and writes run as direct statements. Every read registers listeners on
 * the tables its SQL touches, and every write follows its statement with notifyQueries on table
 * names, so a write makes live queries on those tables run again. Most statements resolve a
 * caller's feed or folder id with the same COALESCE chain: the id of an existing row, else the
 * new_id that ks_id_remap records for that old id, else the id unchanged. Writes move timestamp
 * columns strictly forward with MAX(given, stored + 1), and deletion sets a deleted_at mark
 * instead of removing the row.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class FeedsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a live query over feeds that are not marked deleted. The mapper gets the sixteen
   * columns in table order. id, url, title, updated_at, created_at and sort_order are asserted
   * non-null with !!, and the rest pass through as nullable. Rows sort by sort_order, then by
   * title ignoring case, then by exact title, then by id, so ties always resolve the same way.
   * With equal sort_order, "apple" comes before "Banana", and "Apple" comes before "apple" because
   * the exact comparison puts uppercase first.
   */
  public fun <T : Any> watchAll(mapper: (
    id: String,
    url: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    custom_title: String?,
    folder_id: String?,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    sort_order: Long,
    folder_updated_at: Long?,
    sort_order_updated_at: Long?,
    custom_title_updated_at: Long?,
    deleted_updated_at: Long?,
  ) -> T): Query<T> = Query(-1114265405, arrayOf("feeds"), driver, "feeds.sq", "watchAll",
      """
      |SELECT feeds.id, feeds.url, feeds.site_url, feeds.title, feeds.description, feeds.favicon_url, feeds.custom_title, feeds.folder_id, feeds.deleted_at, feeds.updated_at, feeds.created_at, feeds.sort_order, feeds.folder_updated_at, feeds.sort_order_updated_at, feeds.custom_title_updated_at, feeds.deleted_updated_at FROM feeds WHERE deleted_at IS NULL ORDER BY sort_order ASC, title COLLATE NOCASE ASC, title ASC, id ASC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * Passes the sixteen columns positionally into a Feeds instance, so the argument order here has
   * to stay aligned with the mapper's parameter order above.
   */
  public fun watchAll(): Query<Feeds> = watchAll { id, url, site_url, title, description,
      favicon_url, custom_title, folder_id, deleted_at, updated_at, created_at, sort_order,
      folder_updated_at, sort_order_updated_at, custom_title_updated_at, deleted_updated_at ->
    Feeds(
      id,
      url,
      site_url,
      title,
      description,
      favicon_url,
      custom_title,
      folder_id,
      deleted_at,
      updated_at,
      created_at,
      sort_order,
      folder_updated_at,
      sort_order_updated_at,
      custom_title_updated_at,
      deleted_updated_at
    )
  }

  /**
   * Looks up one feed by its exact id, with no ks_id_remap resolution and no deleted_at filter. A
   * soft-deleted feed is still returned, and an id that exists only as a remapped old id yields no
   * row.
   */
  public fun <T : Any> getById(id: String, mapper: (
    id: String,
    url: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    custom_title: String?,
    folder_id: String?,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    sort_order: Long,
    folder_updated_at: Long?,
    sort_order_updated_at: Long?,
    custom_title_updated_at: Long?,
    deleted_updated_at: Long?,
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  /**
   * The lambda parameter is named id_ because id is already the outer function's parameter; the
   * row's own id is what goes into Feeds.
   */
  public fun getById(id: String): Query<Feeds> = getById(id) { id_, url, site_url, title,
      description, favicon_url, custom_title, folder_id, deleted_at, updated_at, created_at,
      sort_order, folder_updated_at, sort_order_updated_at, custom_title_updated_at,
      deleted_updated_at ->
    Feeds(
      id_,
      url,
      site_url,
      title,
      description,
      favicon_url,
      custom_title,
      folder_id,
      deleted_at,
      updated_at,
      created_at,
      sort_order,
      folder_updated_at,
      sort_order_updated_at,
      custom_title_updated_at,
      deleted_updated_at
    )
  }

  /**
   * Looks up feeds whose url equals the argument, deleted ones included; the url is compared as
   * given, with no normalization applied first.
   */
  public fun <T : Any> getByUrl(url: String, mapper: (
    id: String,
    url: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    custom_title: String?,
    folder_id: String?,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    sort_order: Long,
    folder_updated_at: Long?,
    sort_order_updated_at: Long?,
    custom_title_updated_at: Long?,
    deleted_updated_at: Long?,
  ) -> T): Query<T> = GetByUrlQuery(url) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun getByUrl(url: String): Query<Feeds> = getByUrl(url) { id, url_, site_url, title,
      description, favicon_url, custom_title, folder_id, deleted_at, updated_at, created_at,
      sort_order, folder_updated_at, sort_order_updated_at, custom_title_updated_at,
      deleted_updated_at ->
    Feeds(
      id,
      url_,
      site_url,
      title,
      description,
      favicon_url,
      custom_title,
      folder_id,
      deleted_at,
      updated_at,
      created_at,
      sort_order,
      folder_updated_at,
      sort_order_updated_at,
      custom_title_updated_at,
      deleted_updated_at
    )
  }

  /**
   * Returns the id that a caller's feed id currently maps to, as a single-row query. That is the
   * id itself if a feeds row has it, else the new_id remapped from it for kind 'feed', else the
   * argument unchanged. The last COALESCE fallback is the bound argument, so the result is never
   * NULL and the !! holds. Example: with no feed "x" and a remap from "x" to "y", the result is
   * "y"; with neither, it is "x".
   */
  public fun resolveId(id: String): Query<String> = ResolveIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Applies the same resolution as resolveId, then returns the matching feeds row, deleted or not.
   * The result is empty when the resolved id has no row, for example when neither the id nor a
   * remap target exists as a feed.
   */
  public fun <T : Any> getByIdResolved(id: String, mapper: (
    id: String,
    url: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    custom_title: String?,
    folder_id: String?,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    sort_order: Long,
    folder_updated_at: Long?,
    sort_order_updated_at: Long?,
    custom_title_updated_at: Long?,
    deleted_updated_at: Long?,
  ) -> T): Query<T> = GetByIdResolvedQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun getByIdResolved(id: String): Query<Feeds> = getByIdResolved(id) { id_, url, site_url,
      title, description, favicon_url, custom_title, folder_id, deleted_at, updated_at, created_at,
      sort_order, folder_updated_at, sort_order_updated_at, custom_title_updated_at,
      deleted_updated_at ->
    Feeds(
      id_,
      url,
      site_url,
      title,
      description,
      favicon_url,
      custom_title,
      folder_id,
      deleted_at,
      updated_at,
      created_at,
      sort_order,
      folder_updated_at,
      sort_order_updated_at,
      custom_title_updated_at,
      deleted_updated_at
    )
  }

  /**
   * Reads every feeds row, soft-deleted ones included, with no WHERE and no ORDER BY, so callers
   * get no guarantee about row order.
   */
  public fun <T : Any> getAllIncludingDeleted(mapper: (
    id: String,
    url: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    custom_title: String?,
    folder_id: String?,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    sort_order: Long,
    folder_updated_at: Long?,
    sort_order_updated_at: Long?,
    custom_title_updated_at: Long?,
    deleted_updated_at: Long?,
  ) -> T): Query<T> = Query(1375938096, arrayOf("feeds"), driver, "feeds.sq",
      "getAllIncludingDeleted",
      """SELECT feeds.id, feeds.url, feeds.site_url, feeds.title, feeds.description, feeds.favicon_url, feeds.custom_title, feeds.folder_id, feeds.deleted_at, feeds.updated_at, feeds.created_at, feeds.sort_order, feeds.folder_updated_at, feeds.sort_order_updated_at, feeds.custom_title_updated_at, feeds.deleted_updated_at FROM feeds""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun getAllIncludingDeleted(): Query<Feeds> = getAllIncludingDeleted { id, url, site_url,
      title, description, favicon_url, custom_title, folder_id, deleted_at, updated_at, created_at,
      sort_order, folder_updated_at, sort_order_updated_at, custom_title_updated_at,
      deleted_updated_at ->
    Feeds(
      id,
      url,
      site_url,
      title,
      description,
      favicon_url,
      custom_title,
      folder_id,
      deleted_at,
      updated_at,
      created_at,
      sort_order,
      folder_updated_at,
      sort_order_updated_at,
      custom_title_updated_at,
      deleted_updated_at
    )
  }

  /**
   * Reports true when the id belongs to a feeds row, deleted rows included, or is recorded as an
   * old feed id in ks_id_remap, so an id that was remapped away still counts as taken. Each EXISTS
   * yields 0 or 1, so the OR is never NULL and the !! holds.
   */
  public fun isIdTaken(id: String): Query<Boolean> = IsIdTakenQuery(id) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Lists the non-deleted feeds of one folder group, ordered like watchAll. A non-null folderId is
   * resolved through folders and then ks_id_remap before it is matched against folder_id. A null
   * folderId makes the COALESCE NULL, which equals nothing, so only the second OR branch matches
   * and the result is the feeds with no folder.
   */
  public fun <T : Any> getByFolder(folderId: String?, mapper: (
    id: String,
    url: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    custom_title: String?,
    folder_id: String?,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    sort_order: Long,
    folder_updated_at: Long?,
    sort_order_updated_at: Long?,
    custom_title_updated_at: Long?,
    deleted_updated_at: Long?,
  ) -> T): Query<T> = GetByFolderQuery(folderId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15)
    )
  }

  public fun getByFolder(folderId: String?): Query<Feeds> = getByFolder(folderId) { id, url, site_url,
      title, description, favicon_url, custom_title, folder_id, deleted_at, updated_at, created_at,
      sort_order, folder_updated_at, sort_order_updated_at, custom_title_updated_at,
      deleted_updated_at ->
    Feeds(
      id,
      url,
      site_url,
      title,
      description,
      favicon_url,
      custom_title,
      folder_id,
      deleted_at,
      updated_at,
      created_at,
      sort_order,
      folder_updated_at,
      sort_order_updated_at,
      custom_title_updated_at,
      deleted_updated_at
    )
  }

  /**
   * Returns one row per non-deleted feed in the folder group, in display order. Each row carries
   * the feed's id and sort_order plus the resolved ids of the moved feed and the target. moved_id
   * and target_id are the same on every row. moved_id ends its COALESCE with the bound argument,
   * so it is non-null, while target_id is null when target is null.
   */
  public fun <T : Any> groupForMove(
    moved: String,
    target: String?,
    folderId: String?,
    mapper: (id: String, sort_order: Long, moved_id: String, target_id: String?) -> T,
  ): Query<T> = GroupForMoveQuery(moved, target, folderId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)
    )
  }

  public fun groupForMove(
    moved: String,
    target: String?,
    folderId: String?,
  ): Query<GroupForMove> = groupForMove(moved, target, folderId) { id, sort_order, moved_id,
      target_id ->
    GroupForMove(
      id,
      sort_order,
      moved_id,
      target_id
    )
  }

  /**
   * Yields one more than the highest sort_order among the non-deleted feeds of the folder group.
   * Example: sort orders 0, 3 and 5 give 6. Deleted feeds are ignored, so their sort_order values
   * can be handed out again.
   */
  public fun nextSortOrderInGroup(folderId: String?): Query<Long> =
      NextSortOrderInGroupQuery(folderId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Inserts a feed or, when the id already exists, overwrites its fetched fields and deleted_at.
   * custom_title and created_at are written only on insert. folder_id and the per-field timestamps
   * are left alone either way, so a conflict keeps the stored values. The id is matched exactly,
   * with no ks_id_remap resolution.
   */
  public fun upsert(
    id: String,
    url: String,
    site_url: String?,
    title: String,
    description: String?,
    favicon_url: String?,
    custom_title: String?,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    sort_order: Long,
  ): QueryResult<Long> {
    // On conflict, updated_at advances only when at least one written column differs, compared
    // with null-aware IS NOT against the values before the update. Example: stored 100 and
    // incoming 90 with a changed title give 101; incoming 200 gives 200; identical values keep
    // 100. sort_order is compared in the CASE although it is assigned after it, because SQLite
    // evaluates every SET expression against the row as it stood before the update.
    val result = driver.execute(1126355936, """
        |INSERT INTO feeds (
        |    id, url, site_url, title, description, favicon_url,
        |    custom_title, deleted_at, updated_at, created_at, sort_order
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |    url = excluded.url,
        |    site_url = excluded.site_url,
        |    title = excluded.title,
        |    description = excluded.description,
        |    favicon_url = excluded.favicon_url,
        |    deleted_at = excluded.deleted_at,
        |    updated_at = CASE
        |        WHEN url IS NOT excluded.url
        |            OR site_url IS NOT excluded.site_url
        |            OR title IS NOT excluded.title
        |            OR description IS NOT excluded.description
        |            OR favicon_url IS NOT excluded.favicon_url
        |            OR deleted_at IS NOT excluded.deleted_at
        |            OR sort_order IS NOT excluded.sort_order
        |        THEN MAX(excluded.updated_at, updated_at + 1)
        |        ELSE updated_at
        |    END,
        |    sort_order = excluded.sort_order
        """.trimMargin(), 11) {
          bindString(0, id)
          bindString(1, url)
          bindString(2, site_url)
          bindString(3, title)
          bindString(4, description)
          bindString(5, favicon_url)
          bindString(6, custom_title)
          bindLong(7, deleted_at)
          bindLong(8, updated_at)
          bindLong(9, created_at)
          bindLong(10, sort_order)
        }
    // Notifies listeners keyed on these four table names, including names the statement text does
    // not write, so any Query registered on them runs again.
    notifyQueries(1126355936) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("ks_feed_folder_raw")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Writes deleted_at as given, which may be null, on the feed resolved through ks_id_remap, and
   * advances both updated_at and deleted_updated_at.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long?,
    deleted_updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    // If the id resolves to no feed, the WHERE matches nothing and the returned count is 0.
    // Example for the clock: stored deleted_updated_at NULL with 5 passed gives MAX(5, 1) = 5, and
    // stored 7 with 5 passed gives 8.
    val result = driver.execute(-1829955418, """
        |UPDATE feeds SET deleted_at = ?, updated_at = MAX(?, updated_at + 1), deleted_updated_at = MAX(?, COALESCE(deleted_updated_at, 0) + 1) WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
        """.trimMargin(), 6) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindLong(2, deleted_updated_at)
          bindString(3, id)
          bindString(4, id)
          bindString(5, id)
        }
    notifyQueries(-1829955418) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Moves `deleted_updated_at` of the feed (resolved through `ks_id_remap`) strictly forward,
   * to at least [value].
   */
  public fun stampResubscribed(value: Long?, id: String): QueryResult<Long> {
    // Writes only deleted_updated_at; deleted_at and updated_at are untouched, so the feed's
    // deletion mark stays as it is. Example: stored 50 with value 40 gives 51.
    val result = driver.execute(800644831,
        """UPDATE feeds SET deleted_updated_at = MAX(?, COALESCE(deleted_updated_at, 0) + 1) WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)""",
        4) {
          bindLong(0, value)
          bindString(1, id)
          bindString(2, id)
          bindString(3, id)
        }
    notifyQueries(800644831) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Clears `deleted_at` of a deleted feed (resolved through `ks_id_remap`) and moves both
   * `updated_at` and `deleted_updated_at` strictly forward, to at least [updated_at].
   */
  public fun reviveAfterMerge(
    updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    // The deleted_at IS NOT NULL condition makes this a no-op that returns 0 for a feed that is
    // not deleted, so neither clock moves in that case.
    val result = driver.execute(498251874, """
        |UPDATE feeds SET deleted_at = NULL, updated_at = MAX(?, updated_at + 1), deleted_updated_at = MAX(?, COALESCE(deleted_updated_at, 0) + 1) WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?) AND deleted_at IS NOT NULL
        """.trimMargin(), 5) {
          // The single updated_at argument is bound to both clocks. With stored updated_at 10,
          // stored deleted_updated_at 30 and 20 passed, they become 20 and 31.
          bindLong(0, updated_at)
          bindLong(1, updated_at)
          bindString(2, id)
          bindString(3, id)
          bindString(4, id)
        }
    notifyQueries(498251874) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Sets the user-chosen title on the resolved feed and advances updated_at and
   * custom_title_updated_at; a null custom_title is stored as NULL. The write happens even when
   * the title is unchanged, so both clocks move whenever a row matches.
   */
  public fun updateCustomTitle(
    custom_title: String?,
    updated_at: Long?,
    custom_title_updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1854027379, """
        |UPDATE feeds SET custom_title = ?, updated_at = MAX(?, updated_at + 1), custom_title_updated_at = MAX(?, COALESCE(custom_title_updated_at, 0) + 1) WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
        """.trimMargin(), 6) {
          bindString(0, custom_title)
          bindLong(1, updated_at)
          bindLong(2, custom_title_updated_at)
          bindString(3, id)
          bindString(4, id)
          bindString(5, id)
        }
    notifyQueries(-1854027379) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Fills in favicon_url only for a non-deleted feed whose current favicon is NULL or empty. An
   * existing favicon is never overwritten, and in that case the returned count is 0. updated_at
   * moves only when a row is written.
   */
  public fun updateFaviconUrlIfMissing(
    favicon_url: String?,
    updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1240612660, """
        |UPDATE feeds SET favicon_url = ?, updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?) AND deleted_at IS NULL AND (favicon_url IS NULL OR favicon_url = '')
        """.trimMargin(), 5) {
          bindString(0, favicon_url)
          bindLong(1, updated_at)
          bindString(2, id)
          bindString(3, id)
          bindString(4, id)
        }
    notifyQueries(1240612660) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Writes the fetched site_url, title and description to the resolved feed only when one of them
   * differs from what is stored. A refresh with identical content leaves updated_at alone and
   * returns 0.
   */
  public fun updateContent(
    site_url: String?,
    title: String,
    description: String?,
    updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    // The comparisons use IS NOT, which treats two NULLs as equal and NULL against a value as
    // different. A plain <> would yield NULL and skip the row whenever a stored field is NULL.
    val result = driver.execute(-212083809, """
        |UPDATE feeds SET site_url = ?, title = ?, description = ?, updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
        |  AND (site_url IS NOT ? OR title IS NOT ? OR description IS NOT ?)
        """.trimMargin(), 10) {
          bindString(0, site_url)
          bindString(1, title)
          bindString(2, description)
          bindLong(3, updated_at)
          bindString(4, id)
          bindString(5, id)
          bindString(6, id)
          // The three new values are bound a second time for the change test, after the three id
          // bindings, to match the placeholder order in the SQL.
          bindString(7, site_url)
          bindString(8, title)
          bindString(9, description)
        }
    notifyQueries(-212083809) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Changes the resolved feed's url unless the feed already has that url or any other feeds row,
   * deleted ones included, holds it. In either case nothing is written and the count is 0.
   */
  public fun updateUrl(
    url: String,
    updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    // holder is a second scan of feeds, and feeds.id in its condition refers to the row being
    // updated, so the feed itself is never counted as a conflicting holder.
    val result = driver.execute(-1850478699, """
        |UPDATE feeds SET url = ?, updated_at = MAX(?, updated_at + 1) WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?) AND url IS NOT ?
        |  AND NOT EXISTS (SELECT 1 FROM feeds AS holder WHERE holder.url = ? AND holder.id <> feeds.id)
        """.trimMargin(), 7) {
          bindString(0, url)
          bindLong(1, updated_at)
          bindString(2, id)
          bindString(3, id)
          bindString(4, id)
          bindString(5, url)
          bindString(6, url)
        }
    notifyQueries(-1850478699) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Records an unordered pair between the resolved own feed and every other feed whose url equals
   * target. The smaller id goes in a and the larger in b, so (x, y) and (y, x) come out as the
   * same row. Example: own "b" and a feed "a" at the target url give (a, b).
   */
  public fun recordRedirectEdge(own: String, target: String): QueryResult<Long> {
    // INSERT OR IGNORE drops a pair that would violate a constraint on ks_feed_edge instead of
    // failing the statement. When no other feed has the url, the SELECT is empty and nothing is
    // inserted. The own subquery always yields one row because its COALESCE ends with the raw
    // argument.
    val result = driver.execute(1339528155, """
        |INSERT OR IGNORE INTO ks_feed_edge (a, b)
        |SELECT MIN(f.id, own.id), MAX(f.id, own.id)
        |FROM feeds AS f, (SELECT COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?) AS id) AS own
        |WHERE f.url = ? AND f.id <> own.id
        """.trimMargin(), 4) {
          bindString(0, own)
          bindString(1, own)
          bindString(2, own)
          bindString(3, target)
        }
    // Only ks_feed_edge and sync_outbox listeners are notified; queries on feeds do not rerun,
    // since this statement changes no feed row.
    notifyQueries(1339528155) { emit ->
      emit("ks_feed_edge")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Sets sort_order on the resolved feed and advances updated_at and sort_order_updated_at,
   * writing even when the order is unchanged. Example: stored sort_order_updated_at 12 with 9
   * passed gives 13.
   */
  public fun updateSortOrder(
    sort_order: Long,
    updated_at: Long?,
    sort_order_updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1568740874, """
        |UPDATE feeds SET sort_order = ?, updated_at = MAX(?, updated_at + 1), sort_order_updated_at = MAX(?, COALESCE(sort_order_updated_at, 0) + 1) WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
        """.trimMargin(), 6) {
          bindLong(0, sort_order)
          bindLong(1, updated_at)
          bindLong(2, sort_order_updated_at)
          bindString(3, id)
          bindString(4, id)
          bindString(5, id)
        }
    notifyQueries(-1568740874) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Moves the resolved feed into a folder, or out of all folders when folderId is null, updating
   * both the feeds row and the matching ks_feed_folder_raw row. The folder id is resolved through
   * folders, then ks_id_remap, falling back to the raw id, so an unknown folder id is stored as
   * given.
   */
  public fun updateFolder(
    folderId: String?,
    updatedAt: Long?,
    id: String,
    folderUpdatedAt: Long?,
  ): QueryResult<Long> {
    // Both updates run in one transaction, so a failure in either rolls back both. The value
    // returned is the second statement's QueryResult, which is the number of ks_feed_folder_raw
    // rows changed.
    val result = transactionWithResult {
      // The statement text switches between IS and = depending on folderId, so it is given a null
      // identifier and is not cached. For a null folderId, the CASE returns NULL before the
      // COALESCE is needed. Only updated_at is advanced here; the folder clock lives on
      // ks_feed_folder_raw.
      driver.execute(null, """
          |UPDATE feeds SET folder_id = CASE WHEN ? IS NULL THEN NULL ELSE COALESCE((SELECT id FROM folders WHERE id ${ if (folderId == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id ${ if (folderId == null) "IS" else "=" } ?), ?) END, updated_at = MAX(?, updated_at + 1) WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
          """.trimMargin(), 8) {
        bindString(0, folderId)
        bindString(1, folderId)
        bindString(2, folderId)
        bindString(3, folderId)
        bindLong(4, updatedAt)
        bindString(5, id)
        bindString(6, id)
        bindString(7, id)
      }
      // When the feed has no ks_feed_folder_raw row, this update changes nothing and does not
      // create one. folder_updated_at starts from 0 when unset: NULL with 4 passed gives 4.
      driver.execute(null, """
          |UPDATE ks_feed_folder_raw SET
          |        folder_id = CASE WHEN ? IS NULL THEN NULL ELSE COALESCE((SELECT id FROM folders WHERE id ${ if (folderId == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id ${ if (folderId == null) "IS" else "=" } ?), ?) END,
          |        folder_updated_at = MAX(?, COALESCE(folder_updated_at, 0) + 1)
          |    WHERE feed_id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
          """.trimMargin(), 8) {
        bindString(0, folderId)
        bindString(1, folderId)
        bindString(2, folderId)
        bindString(3, folderId)
        bindLong(4, folderUpdatedAt)
        bindString(5, id)
        bindString(6, id)
        bindString(7, id)
      }
    }
    // Notified once after the transaction returns, covering the tables written by either
    // statement.
    notifyQueries(-2137786232) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("ks_feed_folder_raw")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Performs the same two-table folder move as updateFolder, with sort_order and
   * sort_order_updated_at set in the same feeds statement, so the feed lands in its new group at
   * the given position within one transaction. The result again comes from the ks_feed_folder_raw
   * update.
   */
  public fun updateFolderAndSortOrder(
    folderId: String?,
    sortOrder: Long,
    updatedAt: Long?,
    sortOrderUpdatedAt: Long?,
    id: String,
    folderUpdatedAt: Long?,
  ): QueryResult<Long> {
    val result = transactionWithResult {
      driver.execute(null, """
          |UPDATE feeds SET
          |        folder_id = CASE WHEN ? IS NULL THEN NULL ELSE COALESCE((SELECT id FROM folders WHERE id ${ if (folderId == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id ${ if (folderId == null) "IS" else "=" } ?), ?) END,
          |        sort_order = ?,
          |        updated_at = MAX(?, updated_at + 1),
          |        sort_order_updated_at = MAX(?, COALESCE(sort_order_updated_at, 0) + 1)
          |    WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
          """.trimMargin(), 10) {
        bindString(0, folderId)
        bindString(1, folderId)
        bindString(2, folderId)
        bindString(3, folderId)
        bindLong(4, sortOrder)
        bindLong(5, updatedAt)
        bindLong(6, sortOrderUpdatedAt)
        bindString(7, id)
        bindString(8, id)
        bindString(9, id)
      }
      driver.execute(null, """
          |UPDATE ks_feed_folder_raw SET
          |        folder_id = CASE WHEN ? IS NULL THEN NULL ELSE COALESCE((SELECT id FROM folders WHERE id ${ if (folderId == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id ${ if (folderId == null) "IS" else "=" } ?), ?) END,
          |        folder_updated_at = MAX(?, COALESCE(folder_updated_at, 0) + 1)
          |    WHERE feed_id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
          """.trimMargin(), 8) {
        bindString(0, folderId)
        bindString(1, folderId)
        bindString(2, folderId)
        bindString(3, folderId)
        bindLong(4, folderUpdatedAt)
        bindString(5, id)
        bindString(6, id)
        bindString(7, id)
      }
    }
    notifyQueries(-1327170335) { emit ->
      emit("feed_fetch_state")
      emit("feeds")
      emit("ks_feed_folder_raw")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Backs getById. It listens only on feeds because its SQL reads no other table, and it binds the
   * captured id each time the query executes.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * addListener and removeListener name the same tables, so a listener is detached from
     * everything it was attached to; changing one without the other would leave stale
     * registrations.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(702111671,
        """
        |SELECT feeds.id, feeds.url, feeds.site_url, feeds.title, feeds.description, feeds.favicon_url, feeds.custom_title, feeds.folder_id, feeds.deleted_at, feeds.updated_at, feeds.created_at, feeds.sort_order, feeds.folder_updated_at, feeds.sort_order_updated_at, feeds.custom_title_updated_at, feeds.deleted_updated_at FROM feeds WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "feeds.sq:getById"
  }

  /**
   * Backs getByUrl with the same single-table listening as getById; the captured url is bound as
   * given on every execution.
   */
  private inner class GetByUrlQuery<out T : Any>(
    public val url: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(290637395,
        """
        |SELECT feeds.id, feeds.url, feeds.site_url, feeds.title, feeds.description, feeds.favicon_url, feeds.custom_title, feeds.folder_id, feeds.deleted_at, feeds.updated_at, feeds.created_at, feeds.sort_order, feeds.folder_updated_at, feeds.sort_order_updated_at, feeds.custom_title_updated_at, feeds.deleted_updated_at FROM feeds WHERE url = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, url)
    }

    override fun toString(): String = "feeds.sq:getByUrl"
  }

  /**
   * Backs resolveId. It listens on ks_id_remap as well as feeds because either a new remap entry
   * or a new feed row can change the resolved id.
   */
  private inner class ResolveIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", "ks_id_remap", listener = listener)
    }

    /**
     * The id is bound three times, once for each COALESCE branch: the feeds lookup, the remap
     * lookup and the final fallback.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1892533290,
        """SELECT COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)""",
        mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, id)
    }

    override fun toString(): String = "feeds.sq:resolveId"
  }

  /**
   * Backs getByIdResolved, listening on both tables its resolution reads, so a change to a remap
   * or to a feed reruns it.
   */
  private inner class GetByIdResolvedQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", "ks_id_remap", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1837639473,
        """
        |SELECT feeds.id, feeds.url, feeds.site_url, feeds.title, feeds.description, feeds.favicon_url, feeds.custom_title, feeds.folder_id, feeds.deleted_at, feeds.updated_at, feeds.created_at, feeds.sort_order, feeds.folder_updated_at, feeds.sort_order_updated_at, feeds.custom_title_updated_at, feeds.deleted_updated_at FROM feeds
        |WHERE id = COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)
        """.trimMargin(), mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, id)
    }

    override fun toString(): String = "feeds.sq:getByIdResolved"
  }

  /**
   * Backs isIdTaken; its listeners cover both tables that the two EXISTS tests read.
   */
  private inner class IsIdTakenQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", "ks_id_remap", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1161042833,
        """
        |SELECT EXISTS (SELECT 1 FROM feeds WHERE id = ?)
        |    OR EXISTS (SELECT 1 FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?)
        """.trimMargin(), mapper, 2) {
      bindString(0, id)
      bindString(1, id)
    }

    override fun toString(): String = "feeds.sq:isIdTaken"
  }

  /**
   * Backs getByFolder. folders and ks_id_remap are among its listened tables because the folder id
   * is resolved through them before filtering.
   */
  private inner class GetByFolderQuery<out T : Any>(
    public val folderId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", "folders", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", "folders", "ks_id_remap", listener = listener)
    }

    // A null folderId is compared with IS, so the statement text depends on it and is not cached.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT feeds.id, feeds.url, feeds.site_url, feeds.title, feeds.description, feeds.favicon_url, feeds.custom_title, feeds.folder_id, feeds.deleted_at, feeds.updated_at, feeds.created_at, feeds.sort_order, feeds.folder_updated_at, feeds.sort_order_updated_at, feeds.custom_title_updated_at, feeds.deleted_updated_at FROM feeds WHERE deleted_at IS NULL AND (folder_id = COALESCE((SELECT id FROM folders WHERE id ${ if (folderId == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id ${ if (folderId == null) "IS" else "=" } ?), ?) OR (folder_id IS NULL AND ? IS NULL)) ORDER BY sort_order ASC, title COLLATE NOCASE ASC, title ASC, id ASC
    """.trimMargin(), mapper, 4) {
      // folderId fills the folders lookup, the remap lookup, the COALESCE fallback and the final
      // null test. The fourth binding is what lets a null folderId select the feeds that have no
      // folder.
      bindString(0, folderId)
      bindString(1, folderId)
      bindString(2, folderId)
      bindString(3, folderId)
    }

    override fun toString(): String = "feeds.sq:getByFolder"
  }

  /**
   * Backs groupForMove. Both target and folderId can be null, so the SQL text is built on each
   * execution and, as in getByFolder, passed a null identifier.
   */
  private inner class GroupForMoveQuery<out T : Any>(
    public val moved: String,
    public val target: String?,
    public val folderId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", "ks_id_remap", "folders", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", "ks_id_remap", "folders", listener = listener)
    }

    /**
     * The CAST gives target_id a TEXT type even when the CASE yields NULL. When target is null its
     * subqueries use IS, but the CASE returns NULL before reaching them.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT id, sort_order,
    |    COALESCE((SELECT f.id FROM feeds f WHERE f.id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?) AS moved_id,
    |    CAST(CASE WHEN ? IS NULL THEN NULL
    |        ELSE COALESCE((SELECT f.id FROM feeds f WHERE f.id ${ if (target == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id ${ if (target == null) "IS" else "=" } ?), ?)
    |    END AS TEXT) AS target_id
    |FROM feeds WHERE deleted_at IS NULL AND (folder_id = COALESCE((SELECT id FROM folders WHERE id ${ if (folderId == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id ${ if (folderId == null) "IS" else "=" } ?), ?) OR (folder_id IS NULL AND ? IS NULL)) ORDER BY sort_order ASC, title COLLATE NOCASE ASC, title ASC, id ASC
    """.trimMargin(), mapper, 11) {
      // The eleven bindings follow placeholder order: three for moved, four for target (the null
      // test, then three resolution steps) and four for folderId.
      bindString(0, moved)
      bindString(1, moved)
      bindString(2, moved)
      bindString(3, target)
      bindString(4, target)
      bindString(5, target)
      bindString(6, target)
      bindString(7, folderId)
      bindString(8, folderId)
      bindString(9, folderId)
      bindString(10, folderId)
    }

    override fun toString(): String = "feeds.sq:groupForMove"
  }

  /**
   * Backs nextSortOrderInGroup, listening on the same three tables as getByFolder because its
   * group filter is identical.
   */
  private inner class NextSortOrderInGroupQuery<out T : Any>(
    public val folderId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("feeds", "folders", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("feeds", "folders", "ks_id_remap", listener = listener)
    }

    /**
     * An empty group makes MAX return NULL, which the COALESCE turns into -1, so the result is 0
     * and the !! in nextSortOrderInGroup holds.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT COALESCE(MAX(sort_order), -1) + 1 FROM feeds WHERE deleted_at IS NULL AND (folder_id = COALESCE((SELECT id FROM folders WHERE id ${ if (folderId == null) "IS" else "=" } ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id ${ if (folderId == null) "IS" else "=" } ?), ?) OR (folder_id IS NULL AND ? IS NULL))
    """.trimMargin(), mapper, 4) {
      bindString(0, folderId)
      bindString(1, folderId)
      bindString(2, folderId)
      bindString(3, folderId)
    }

    override fun toString(): String = "feeds.sq:nextSortOrderInGroup"
  }
}
