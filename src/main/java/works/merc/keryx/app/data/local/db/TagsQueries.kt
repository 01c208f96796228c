/*
 * Reads and writes the tags table through a SqlDriver, and every write keeps a set of per-field
 * clocks (name_updated_at, color_updated_at, sort_order_updated_at) plus updated_at that never
 * move backward. Reads return Query objects that map cursor columns 0–10 into a caller's mapper or
 * into Tags, and re-run when listeners on "tags" (and "ks_id_remap" for resolveId) are notified.
 * Writes that take an id first resolve it: the id itself if a tag has it, else the new_id mapped
 * to it in ks_id_remap for kind 'tag', else the id unchanged. Every write then notifies listeners
 * of both "tags" and "sync_outbox".
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class TagsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns only rows whose deleted_at is NULL. Ties in sort_order fall to case-insensitive name,
   * then exact name, then created_at, then id, so the order is total and stays stable across
   * re-runs. Columns the mapper takes as non-null are read with !!, so a NULL in id, name,
   * sort_order, updated_at or created_at throws.
   */
  public fun <T : Any> watchAll(mapper: (
    id: String,
    name: String,
    color: String?,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    name_updated_at: Long?,
    color_updated_at: Long?,
    sort_order_updated_at: Long?,
    v2_id: String?,
  ) -> T): Query<T> = Query(-1_119_447_765, arrayOf("tags"), driver, "tags.sq", "watchAll", """SELECT tags.id, tags.name, tags.color, tags.sort_order, tags.deleted_at, tags.updated_at, tags.created_at, tags.name_updated_at, tags.color_updated_at, tags.sort_order_updated_at, tags.v2_id FROM tags WHERE deleted_at IS NULL ORDER BY sort_order ASC, name COLLATE NOCASE ASC, name ASC, created_at ASC, id ASC""") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)
    )
  }

  /**
   * Returns the same rows as the generic overload, built into Tags through its constructor.
   */
  public fun watchAll(): Query<Tags> = watchAll(::Tags)

  /**
   * Matches the exact id only. There is no ks_id_remap lookup and no deleted_at filter, so
   * soft-deleted tags are returned and a remapped old id yields no row.
   */
  public fun <T : Any> getById(id: String, mapper: (
    id: String,
    name: String,
    color: String?,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    name_updated_at: Long?,
    color_updated_at: Long?,
    sort_order_updated_at: Long?,
    v2_id: String?,
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)
    )
  }

  public fun getById(id: String): Query<Tags> = getById(id, ::Tags)

  /**
   * Always yields exactly one string: the id when a tag has it, else its remapped new_id, else the
   * input unchanged. For example, an unknown id "x" with no remap comes back as "x", so a result
   * does not prove that a tag exists.
   */
  public fun resolveId(id: String): Query<String> = ResolveIdQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns at most one row, soft-deleted ones included. It prefers an active row, then the oldest
   * by created_at and id, which is the same choice reactivateByName makes.
   */
  public fun <T : Any> getByName(name: String, mapper: (
    id: String,
    name: String,
    color: String?,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
    name_updated_at: Long?,
    color_updated_at: Long?,
    sort_order_updated_at: Long?,
    v2_id: String?,
  ) -> T): Query<T> = GetByNameQuery(name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getString(10)
    )
  }

  public fun getByName(name: String): Query<Tags> = getByName(name, ::Tags)

  /**
   * Inserts a row, or on an id clash overwrites name, color, sort_order and deleted_at from the
   * arguments while advancing the clocks.
   */
  public fun upsert(
    id: String,
    name: String,
    color: String?,
    sort_order: Long,
    deleted_at: Long?,
    updated_at: Long,
    created_at: Long,
  ): QueryResult<Long> {
    // updated_at never moves backward: with a stored 100 and an incoming 90 it becomes 101. A
    // per-field clock changes only when that field's value differs (IS NOT treats two NULLs as
    // equal). It then takes the larger of the incoming updated_at and the old clock plus one, with
    // a NULL clock counting as 0. An unchanged field keeps its clock.
    val result = driver.execute(326_351_432, """
        |INSERT INTO tags (
        |    id, name, color, sort_order, deleted_at, updated_at, created_at,
        |    name_updated_at, color_updated_at, sort_order_updated_at
        |)
        |VALUES (
        |    ?, ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?
        |)
        |ON CONFLICT(id) DO UPDATE SET
        |    name = excluded.name,
        |    color = excluded.color,
        |    sort_order = excluded.sort_order,
        |    deleted_at = excluded.deleted_at,
        |    updated_at = MAX(excluded.updated_at, updated_at + 1),
        |    name_updated_at = CASE WHEN name IS NOT excluded.name
        |        THEN MAX(excluded.updated_at, COALESCE(name_updated_at, 0) + 1) ELSE name_updated_at END,
        |    color_updated_at = CASE WHEN color IS NOT excluded.color
        |        THEN MAX(excluded.updated_at, COALESCE(color_updated_at, 0) + 1) ELSE color_updated_at END,
        |    sort_order_updated_at = CASE WHEN sort_order IS NOT excluded.sort_order
        |        THEN MAX(excluded.updated_at, COALESCE(sort_order_updated_at, 0) + 1) ELSE sort_order_updated_at END
        """.trimMargin(), 10) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, color)
          bindLong(3, sort_order)
          bindLong(4, deleted_at)
          bindLong(5, updated_at)
          bindLong(6, created_at)
          // Indexes 7–9 reuse updated_at as the starting name, color and sort_order clocks of a
          // new row. On conflict these bound values go unused, because the SET clauses read
          // excluded.updated_at instead.
          bindLong(7, updated_at)
          bindLong(8, updated_at)
          bindLong(9, updated_at)
        }
    // Listeners are notified after the statement runs, so open watchAll, getById, getByName and
    // resolveId queries re-run.
    notifyQueries(326_351_432) { emit ->
      emit("sync_outbox")
      emit("tags")
    }
    return result
  }

  /**
   * Un-deletes the row with this [name] (preferring an active row, then the oldest), bumping its
   * clocks and replacing its color only when [color] is non-null. Columns this SQL doesn't name
   * are left as they were. Writes nothing when no row with this name exists.
   */
  public fun reactivateByName(now: Long?, color: String?, name: String): QueryResult<Long> {
    // The inner SELECT picks a single id, so at most one row changes even when several share the
    // name. The color CASE compares against COALESCE(?, color), so a null color leaves
    // color_updated_at as it was. SQL evaluates SET expressions against the old row, so the CASE
    // sees the stored color, not the new one.
    val result = driver.execute(1_137_149_217, """
        |UPDATE tags SET
        |    deleted_at = NULL,
        |    updated_at = MAX(?, updated_at + 1),
        |    color = COALESCE(?, color),
        |    color_updated_at = CASE WHEN color IS NOT COALESCE(?, color)
        |        THEN MAX(?, COALESCE(color_updated_at, 0) + 1) ELSE color_updated_at END
        |WHERE id = (
        |    SELECT id FROM tags WHERE name = ?
        |    ORDER BY deleted_at IS NOT NULL, created_at ASC, id ASC
        |    LIMIT 1
        |)
        """.trimMargin(), 5) {
          // color fills two slots and now fills two slots, so each pair must carry the same
          // argument for the clock comparison to match the assignment.
          bindLong(0, now)
          bindString(1, color)
          bindString(2, color)
          bindLong(3, now)
          bindString(4, name)
        }
    notifyQueries(1_137_149_217) { emit ->
      emit("sync_outbox")
      emit("tags")
    }
    return result
  }

  /**
   * Creates a new tag named [name] only when no row with that name exists in any state
   * (including soft-deleted), as a single `INSERT ... WHERE NOT EXISTS` statement.
   *
   * The row is written under [nameDerivedId] when no tag has that id and `ks_id_remap` holds no
   * tag mapping for it; otherwise it is written under [randomId]. Writes nothing when a row with
   * [name] already exists.
   */
  public fun insertIfNameAbsent(
    nameDerivedId: String,
    randomId: String,
    name: String,
    color: String?,
    now: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_649_579_117, """
        |INSERT INTO tags (
        |    id, name, color, sort_order, deleted_at, updated_at, created_at,
        |    name_updated_at, color_updated_at, sort_order_updated_at
        |)
        |SELECT CASE WHEN NOT EXISTS (SELECT 1 FROM tags WHERE id = ?)
        |        AND NOT EXISTS (SELECT 1 FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?)
        |        THEN ? ELSE ? END,
        |    ?, ?, 0, NULL, ?, ?, ?, ?, ?
        |WHERE NOT EXISTS (SELECT 1 FROM tags WHERE name = ?)
        """.trimMargin(), 12) {
          // nameDerivedId fills the two existence checks and the THEN branch, and randomId fills
          // the ELSE branch. name is bound both as the stored value and in the closing NOT EXISTS
          // guard. now fills updated_at, created_at and all three per-field clocks, while
          // sort_order is fixed at 0.
          bindString(0, nameDerivedId)
          bindString(1, nameDerivedId)
          bindString(2, nameDerivedId)
          bindString(3, randomId)
          bindString(4, name)
          bindString(5, color)
          bindLong(6, now)
          bindLong(7, now)
          bindLong(8, now)
          bindLong(9, now)
          bindLong(10, now)
          bindString(11, name)
        }
    notifyQueries(-1_649_579_117) { emit ->
      emit("sync_outbox")
      emit("tags")
    }
    return result
  }

  /**
   * The SET list computes the name clock before reassigning name, and the CASE still compares
   * against the stored name. Renaming "a" to "b" with now 50 and a stored clock of 60 gives
   * name_updated_at 61. Writing "a" over "a" keeps 60 but still advances updated_at.
   */
  public fun updateName(
    name: String,
    now: Long?,
    id: String,
  ): QueryResult<Long> {
    // When neither the tag lookup nor the remap matches, the raw id is used and no row changes.
    val result = driver.execute(2_079_197_069, """
        |UPDATE tags SET
        |    name_updated_at = CASE WHEN name IS NOT ?
        |        THEN MAX(?, COALESCE(name_updated_at, 0) + 1) ELSE name_updated_at END,
        |    name = ?,
        |    updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM tags WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?)
        """.trimMargin(), 7) {
          bindString(0, name)
          bindLong(1, now)
          bindString(2, name)
          bindLong(3, now)
          bindString(4, id)
          bindString(5, id)
          bindString(6, id)
        }
    notifyQueries(2_079_197_069) { emit ->
      emit("sync_outbox")
      emit("tags")
    }
    return result
  }

  /**
   * Follows the same pattern as updateName, applied to color. Passing null clears the color, and
   * clearing a non-null color advances color_updated_at because IS NOT treats NULL and a value as
   * different.
   */
  public fun updateColor(
    color: String?,
    now: Long?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(20_857_505, """
        |UPDATE tags SET
        |    color_updated_at = CASE WHEN color IS NOT ?
        |        THEN MAX(?, COALESCE(color_updated_at, 0) + 1) ELSE color_updated_at END,
        |    color = ?,
        |    updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM tags WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?)
        """.trimMargin(), 7) {
          bindString(0, color)
          bindLong(1, now)
          bindString(2, color)
          bindLong(3, now)
          bindString(4, id)
          bindString(5, id)
          bindString(6, id)
        }
    notifyQueries(20_857_505) { emit ->
      emit("sync_outbox")
      emit("tags")
    }
    return result
  }

  /**
   * Sets deleted_at to the given value, which may be NULL, and advances updated_at by at least
   * one. No per-field clock changes.
   */
  public fun softDelete(
    deleted_at: Long?,
    updated_at: Long?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_779_731_214, """
        |UPDATE tags SET deleted_at = ?, updated_at = MAX(?, updated_at + 1)
        |WHERE id = COALESCE((SELECT id FROM tags WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?)
        """.trimMargin(), 5) {
          bindLong(0, deleted_at)
          bindLong(1, updated_at)
          bindString(2, id)
          bindString(3, id)
          bindString(4, id)
        }
    notifyQueries(1_779_731_214) { emit ->
      emit("sync_outbox")
      emit("tags")
    }
    return result
  }

  /**
   * Holds the bound id and re-runs only on "tags" notifications. execute binds the id into the
   * single placeholder each time the query runs.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("tags", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("tags", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_671_775_823, """SELECT tags.id, tags.name, tags.color, tags.sort_order, tags.deleted_at, tags.updated_at, tags.created_at, tags.name_updated_at, tags.color_updated_at, tags.sort_order_updated_at, tags.v2_id FROM tags WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "tags.sq:getById"
  }

  /**
   * Works like GetByIdQuery but is keyed by name, and LIMIT 1 ensures the mapper sees at most one
   * row.
   */
  private inner class GetByNameQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("tags", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("tags", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(258_946_751, """SELECT tags.id, tags.name, tags.color, tags.sort_order, tags.deleted_at, tags.updated_at, tags.created_at, tags.name_updated_at, tags.color_updated_at, tags.sort_order_updated_at, tags.v2_id FROM tags WHERE name = ? ORDER BY deleted_at IS NOT NULL, created_at ASC, id ASC LIMIT 1""",
        mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "tags.sq:getByName"
  }

  /**
   * Listens to ks_id_remap as well as tags because its answer depends on both tables. The same id
   * is bound into all three placeholders of the COALESCE chain.
   */
  private inner class ResolveIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("tags", "ks_id_remap", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("tags", "ks_id_remap", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_053_186_450, """SELECT COALESCE((SELECT id FROM tags WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?)""",
        mapper, 3) {
      bindString(0, id)
      bindString(1, id)
      bindString(2, id)
    }

    override fun toString(): String = "tags.sq:resolveId"
  }
}
