/*
 * Stores string values under string keys in the sync_state table and reads them back as observable
 * queries. Every write runs through the driver and then notifies listeners on "sync_state", so any
 * live get query re-runs after upsert, delete or deleteConnectionKeys.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class Sync_stateQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A missing key produces no rows, while a row whose value is NULL throws here because of the
   * non-null assertion.
   */
  public fun `get`(key: String): Query<String> = GetQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Writing an existing key replaces its value instead of failing: upsert("a", "1") then
   * upsert("a", "2") leaves one row holding "2".
   */
  public fun upsert(key: String, value_: String): QueryResult<Long> = driver.execute(-1214506596,
      """
      |INSERT INTO sync_state (key, value)
      |VALUES (?, ?)
      |ON CONFLICT(key) DO UPDATE SET value = excluded.value
      """.trimMargin(), 2) {
        // Binder indexes are zero-based and follow the order of the ? placeholders.
        bindString(0, key)
        bindString(1, value_)
      }.also {
        // Notification comes after the statement runs, so re-executed queries see the new value.
        notifyQueries(-1214506596) { emit ->
          emit("sync_state")
        }
      }

  /**
   * Removing an absent key affects zero rows but still notifies listeners.
   */
  public fun delete(key: String): QueryResult<Long> = driver.execute(-1711569384,
      """DELETE FROM sync_state WHERE key = ?""", 1) {
        bindString(0, key)
      }.also {
        notifyQueries(-1711569384) { emit ->
          emit("sync_state")
        }
      }

  /**
   * Deletes every `ks_`-prefixed key plus `cloud_file_rev` and `last_uploaded_snapshot_digest`.
   * `!` is the LIKE escape character so that `_` in the prefix matches literally.
   */
  public fun deleteConnectionKeys(): QueryResult<Long> = driver.execute(1558399530,
      """
      |DELETE FROM sync_state
      |WHERE key LIKE 'ks!_%' ESCAPE '!' OR key IN ('cloud_file_rev', 'last_uploaded_snapshot_digest')
      """.trimMargin(), 0).also {
        notifyQueries(1558399530) { emit ->
          emit("sync_state")
        }
      }

  /**
   * Listens on the whole table, so a write to any key re-runs every get query, not only the one
   * for that key.
   */
  private inner class GetQuery<out T : Any>(
    public val key: String,
    mapper: (app.cash.sqldelight.db.SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sync_state", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sync_state", listener = listener)
    }

    override fun <R> execute(mapper: (app.cash.sqldelight.db.SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = 1009856009,
        sql = """SELECT value FROM sync_state WHERE key = ?""",
        mapper = mapper,
        parameters = 1,
        binders = {
          bindString(0, key)
        }
      )

    override fun toString(): String = "sync_state.sq:get"
  }
}
