/*
 * Reads and writes single key/value rows in the global_settings table through a SqlDriver. Both
 * read methods return lazy Query objects whose listeners are registered on the global_settings
 * table. The upsert executes its statement and then notifies listeners on global_settings and
 * sync_outbox, so observers of either table are told to re-run.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Global_settingsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper reads column 0 with !!, so a NULL value throws when the Query is executed.
   */
  public fun get(key: String): Query<String> = GetQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  public fun watch(key: String): Query<String> = WatchQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * On a key clash, value is replaced and updated_at becomes the larger of the new stamp and the
   * old one plus one, so it always rises: stored 100 with incoming 90 gives 101, and incoming 200
   * gives 200.
   */
  public fun upsert(
    key: String,
    value_: String,
    updated_at: Long,
  ): QueryResult<Long> = driver.execute(-724817782, """
      |INSERT INTO global_settings (key, value, updated_at)
      |VALUES (?, ?, ?)
      |ON CONFLICT(key) DO UPDATE SET
      |    value = excluded.value,
      |    updated_at = MAX(excluded.updated_at, updated_at + 1)
      """.trimMargin(), 3) {
        bindString(0, key)
        bindString(1, value_)
        bindLong(2, updated_at)
      }.also {
        // Notification runs only after execute returns; sync_outbox listeners are told too, though
        // the statement names only global_settings.
        notifyQueries(-724817782) { emit ->
          emit("global_settings")
          emit("sync_outbox")
        }
      }

  private inner class GetQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("global_settings", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("global_settings", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1439643099, """SELECT value FROM global_settings WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "global_settings.sq:get"
  }

  /**
   * Runs the same SQL on the same listener table as GetQuery, differing only in query identifier
   * and toString label.
   */
  private inner class WatchQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("global_settings", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("global_settings", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(532209172, """SELECT value FROM global_settings WHERE key = ?""",
        mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "global_settings.sq:watch"
  }
}
