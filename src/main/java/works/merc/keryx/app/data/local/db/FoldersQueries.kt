/*
 * Reads and writes a folders table whose rows are soft-deleted and carry separate change
 * timestamps for name and sort order. Read methods return SQLDelight Query objects that register
 * on the tables they read and re-run when a write notifies one of those tables. Each write runs
 * one statement through the driver, then notifies feeds, folders and sync_outbox. Writes that take
 * a folder id first resolve it through ks_id_remap, as resolveId does. Every timestamp a write
 * touches is raised to at least its stored value plus one, so the timestamps always increase.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Extends TransacterImpl, so callers can group several of these writes in one driver transaction.
 */
public class FoldersQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun watchAll(): Query<Folders> = watchAll(::Folders)

  /**
   * Lists only live folders (deleted_at IS NULL). They are sorted by sort_order, then by name
   * ignoring case, then by exact name, created_at and id. Two folders with equal sort_order and
   * names that differ only in case therefore still come back in a fixed order.
   */
  public fun <T : Any> watchAll(mapper: (
    id: String,
    name: String,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    name_updated_at: Long?,
    sort_order_updated_at: Long?,
    v2_id: String?,
  ) -> T): Query<T> = Query(1_569_067_123, arrayOf("folders"), driver, "folders.sq", "watchAll",
      "SELECT folders.id, folders.name, folders.sort_order, folders.deleted_at, folders.updated_at, folders.created_at, folders.name_updated_at, folders.sort_order_updated_at, folders.v2_id FROM folders WHERE deleted_at IS NULL ORDER BY sort_order ASC, name COLLATE NOCASE ASC, name ASC, created_at ASC, id ASC"
      ) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)
    )
  }

  public fun getById(id: String): Query<Folders> = getById(id, ::Folders)

  /**
   * Matches the id exactly, without the ks_id_remap lookup, and returns soft-deleted rows too. A
   * remapped old id finds nothing here.
   */
  public fun <T : Any> getById(id: String, mapper: (
    id: String,
    name: String,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    name_updated_at: Long?,
    sort_order_updated_at: Long?,
    v2_id: String?,
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)
    )
  }

  public fun orderForReorder(dragged: String, target: String?): Query<OrderForReorder> =
      orderForReorder(dragged, target, ::OrderForReorder)

  /**
   * Returns every live folder in the same order as watchAll, with is_dragged and is_target set to
   * 1 or 0. Both ids are resolved through ks_id_remap first, so an old id still marks the folder
   * it now maps to. A null target leaves is_target at 0 on every row.
   */
  public fun <T : Any> orderForReorder(
    dragged: String,
    target: String?,
    mapper: (
      id: String,
      sort_order: Long,
      is_dragged: Long,
      is_target: Long,
    ) -> T,
  ): Query<T> = OrderForReorderQuery(dragged, target) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Always yields exactly one row. If a folder has this id, the result is that id. Otherwise it is
   * the remapped new_id, and failing that, the input unchanged. For example, with no folder "a"
   * and a remap a→b, the result is "b". With no remap either, it is "a".
   */
  public fun resolveId(id: String): Query<String> = ResolveIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  public fun getByName(name: String): Query<Folders> = getByName(name, ::Folders)

  /**
   * An exact name match can hit several rows, including deleted ones. GetByNameQuery keeps one:
   * live rows before deleted ones, then the oldest created_at, then the lowest id.
   */
  public fun <T : Any> getByName(name: String, mapper: (
    id: String,
    name: String,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    name_updated_at: Long?,
    sort_order_updated_at: Long?,
    v2_id: String?,
  ) -> T): Query<T> = GetByNameQuery(name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7),
      cursor.getString(8)
    )
  }

  /**
   * Gives one more than the highest live sort_order, or 0 when no live folder exists. For example,
   * live orders 0 and 3 give 4. Deleted rows are ignored, so their orders can be reused.
   */
  public fun nextSortOrder(): Query<Long> = Query(1_360_239_900, arrayOf("folders"), driver,
      "folders.sq", "nextSortOrder",
      "SELECT COALESCE(MAX(sort_order), -1) + 1 FROM folders WHERE deleted_at IS NULL") { cursor ->
    cursor.getLong(0)!!
  }

  public fun upsert(
    id: String,
    name: String,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
  ): QueryResult<Long> {
    // On a plain insert, name_updated_at and sort_order_updated_at both start at updated_at. On an
    // id conflict, unqualified columns mean the stored row. updated_at becomes MAX(incoming,
    // stored+1): stored 100 with incoming 90 gives 101. A field timestamp moves only when its
    // value actually changes. IS NOT treats NULLs as comparable. created_at and v2_id keep their
    // stored values.
    val result = driver.execute(-1_704_368_240, """
        |INSERT INTO folders (id, name, sort_order, deleted_at, updated_at, created_at, name_updated_at, sort_order_updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET
        |    name = excluded.name, sort_order = excluded.sort_order,
        |    deleted_at = excluded.deleted_at, updated_at = MAX(excluded.updated_at, updated_at + 1),
        |    name_updated_at = CASE WHEN name IS NOT excluded.name
        |        THEN MAX(excluded.updated_at, COALESCE(name_updated_at, 0) + 1) ELSE name_updated_at END,
        |    sort_order_updated_at = CASE WHEN sort_order IS NOT excluded.sort_order
        |        THEN MAX(excluded.updated_at, COALESCE(sort_order_updated_at, 0) + 1) ELSE sort_order_updated_at END
        """.trimMargin(), 8) {
          bindString(0, id)
          bindString(1, name)
          bindLong(2, sort_order)
          bindLong(3, deleted_at)
          bindLong(4, updated_at)
          bindLong(5, created_at)
          bindLong(6, updated_at)
          bindLong(7, updated_at)
        }
    // Any Query registered on one of these three tables is told to re-run.
    notifyQueries(-1_704_368_240) { emit ->
      emit("feeds")
      emit("folders")
      emit("sync_outbox")
    }
    return result
  }

  public fun insertIfNameAbsent(
    nameDerivedId: String,
    randomId: String,
    name: String,
    now: Long,
  ): QueryResult<Long> {
    // Inserts only when no row, live or deleted, already has this name. Otherwise the statement
    // inserts nothing. The id is nameDerivedId unless that id is already a folder or is an old_id
    // in ks_id_remap, in which case randomId is used. The new folder goes after the last live one.
    // All four timestamps are set to now.
    val result = driver.execute(-43_946_789, """
        |INSERT INTO folders (id, name, sort_order, deleted_at, updated_at, created_at, name_updated_at, sort_order_updated_at)
        |SELECT CASE WHEN NOT EXISTS (SELECT 1 FROM folders WHERE id = ?)
        |        AND NOT EXISTS (SELECT 1 FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?)
        |        THEN ? ELSE ? END,
        |    ?, (SELECT COALESCE(MAX(sort_order), -1) + 1 FROM folders WHERE deleted_at IS NULL), NULL, ?, ?, ?, ?
        |WHERE NOT EXISTS (SELECT 1 FROM folders WHERE name = ?)
        """.trimMargin(), 10) {
          bindString(0, nameDerivedId)
          bindString(1, nameDerivedId)
          bindString(2, nameDerivedId)
          bindString(3, randomId)
          bindString(4, name)
          bindLong(5, now)
          bindLong(6, now)
          bindLong(7, now)
          bindLong(8, now)
          bindString(9, name)
        }
    notifyQueries(-43_946_789) { emit ->
      emit("feeds")
      emit("folders")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Picks the same row getByName would and clears deleted_at. It also moves the row to one past
   * the current live maximum. The maximum is read before the update, so a live row counts toward
   * it. With live orders 0, 1 and 2 and the row at 1, the row moves to 3. sort_order_updated_at is
   * bumped only if the value really changes.
   */
  public fun reactivateByName(now: Long?, name: String): QueryResult<Long> {
    val result = driver.execute(-912_574_359, """
        |UPDATE folders SET
        |    sort_order = (SELECT COALESCE(MAX(sort_order), -1) + 1 FROM folders WHERE deleted_at IS NULL),
        |    deleted_at = NULL,
        |    updated_at = MAX(?, updated_at + 1),
        |    sort_order_updated_at = CASE WHEN sort_order IS NOT (SELECT COALESCE(MAX(sort_order), -1) + 1 FROM folders WHERE deleted_at IS NULL)
        |        THEN MAX(?, COALESCE(sort_order_updated_at, 0) + 1) ELSE sort_order_updated_at END
        |WHERE id = (
        |    SELECT id FROM folders WHERE name = ?
        |    ORDER BY deleted_at IS NOT NULL, created_at ASC, id ASC
        |    LIMIT 1
        |)
        """.trimMargin(), 3) {
          bindLong(0, now)
          bindLong(1, now)
          bindString(2, name)
        }
    notifyQueries(-912_574_359) { emit ->
      emit("feeds")
      emit("folders")
      emit("sync_outbox")
    }
    return result
  }

  public fun updateName(
    name: String,
    now: Long?,
    id: String,
  ): QueryResult<Long> {
    // In SQLite, every SET expression sees the old row. name_updated_at is therefore compared
    // against the old name even though name is assigned after it. Soft-deleted rows are updated as
    // well. If the id resolves to no row, nothing changes.
    val result = driver.execute(171_692_245, """
        |UPDATE folders SET
        |    name_updated_at = CASE WHEN name IS NOT ?
        |        THEN MAX(?, COALESCE(name_updated_at, 0) + 1) ELSE name_updated_at END,
        |    name = ?,
        |    updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM folders WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?), ?)
        """.trimMargin(), 7) {
          bindString(0, name)
          bindLong(1, now)
          bindString(2, name)
          bindLong(3, now)
          bindString(4, id)
          bindString(5, id)
          bindString(6, id)
        }
    // Unlike the other writes, this one does not notify feeds.
    notifyQueries(171_692_245) { emit ->
      emit("folders")
      emit("sync_outbox")
    }
    return result
  }

  public fun updateSortOrder(
    sort_order: Long,
    now: Long?,
    id: String,
  ): QueryResult<Long> {
    // Works like updateName, applied to sort_order and sort_order_updated_at. No other rows are
    // renumbered, so two folders can end up with the same sort_order. watchAll's later sort keys
    // still order them.
    val result = driver.execute(946_568_262, """
        |UPDATE folders SET
        |    sort_order_updated_at = CASE WHEN sort_order IS NOT ?
        |        THEN MAX(?, COALESCE(sort_order_updated_at, 0) + 1) ELSE sort_order_updated_at END,
        |    sort_order = ?,
        |    updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM folders WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?), ?)
        """.trimMargin(), 7) {
          bindLong(0, sort_order)
          bindLong(1, now)
          bindLong(2, sort_order)
          bindLong(3, now)
          bindString(4, id)
          bindString(5, id)
          bindString(6, id)
        }
    notifyQueries(946_568_262) { emit ->
      emit("folders")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Only deleted_at and updated_at change. Name, sort order and their own timestamps are kept, so
   * reactivateByName can restore the row later.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    // The row keeps its name, so insertIfNameAbsent will not create another folder with that name
    // while this one exists.
    val result = driver.execute(-127_773_610, """
        |UPDATE folders SET deleted_at = ?, updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM folders WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?), ?)
        """.trimMargin(), 5) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
          bindString(3, id)
          bindString(4, id)
        }
    notifyQueries(-127_773_610) { emit ->
      emit("feeds")
      emit("folders")
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Listens only on folders, which is enough because the statement reads no other table.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("folders", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("folders", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_150_991_865,
        """SELECT folders.id, folders.name, folders.sort_order, folders.deleted_at, folders.updated_at, folders.created_at, folders.name_updated_at, folders.sort_order_updated_at, folders.v2_id FROM folders WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "folders.sq:getById"
  }

  private inner class OrderForReorderQuery<out T : Any>(
    public val dragged: String,
    public val target: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on ks_id_remap too, because both flags depend on the remap lookup.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("folders", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("folders", "ks_id_remap", listener = listener)
    }

    // A null target is compared with IS, so the SQL text depends on it and is not cached.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT id, sort_order,
    |    CAST(id = COALESCE((SELECT f.id FROM folders f WHERE f.id = ?), (SELECT m.new_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.old_id = ?), ?) AS INTEGER) AS is_dragged,
    |    CAST(CASE WHEN ? IS NULL THEN 0
    |        ELSE id = COALESCE((SELECT f.id FROM folders f WHERE f.id ${if (target == null) "IS" else "="} ?), (SELECT m.new_id FROM ks_id_remap m WHERE m.kind = 'folder' AND m.old_id ${if (target != null) "=" else "IS"} ?), ?)
    |    END AS INTEGER) AS is_target
    |FROM folders WHERE deleted_at IS NULL ORDER BY sort_order ASC, name COLLATE NOCASE ASC, name ASC, created_at ASC, id ASC
    """.trimMargin(), mapper, 7) {
      // The bindings follow the placeholders: three resolve dragged, one feeds the IS NULL check,
      // and three resolve target.
      bindString(0, dragged)
      bindString(1, dragged)
      bindString(2, dragged)
      bindString(3, target)
      bindString(4, target)
      bindString(5, target)
      bindString(6, target)
    }

    override fun toString(): String = "folders.sq:orderForReorder"
  }

  private inner class ResolveIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on both tables, because a new remap entry can change the result for the same input
     * id.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("folders", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("folders", "ks_id_remap", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-313_603_546,
        """SELECT COALESCE((SELECT id FROM folders WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?), ?)""",
        mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, id)
    }

    override fun toString(): String = "folders.sq:resolveId"
  }

  private inner class GetByNameQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("folders", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("folders", listener = listener)
    }

    /**
     * LIMIT 1 makes this Query yield at most one row. Its ordering matches the row that
     * reactivateByName selects by name.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_998_529_655,
        """SELECT folders.id, folders.name, folders.sort_order, folders.deleted_at, folders.updated_at, folders.created_at, folders.name_updated_at, folders.sort_order_updated_at, folders.v2_id FROM folders WHERE name = ? ORDER BY deleted_at IS NOT NULL, created_at ASC, id ASC LIMIT 1""",
        mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "folders.sq:getByName"
  }
}
