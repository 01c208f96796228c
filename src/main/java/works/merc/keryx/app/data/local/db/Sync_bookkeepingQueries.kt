/*
 * Reads and writes the sync engine's device-local bookkeeping: the sync_capture switch, the
 * sync_outbox change log, the sync_applied names of merged files, the per-device sync_cursor and
 * the published ks_id_remap rows. None of these tables is captured into the outbox itself.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class Sync_bookkeepingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The single sync_capture row (id 1), which create and the migration both insert.
   */
  public fun <T : Any> captureState(mapper: (enabled: Long, full_pending: Long) -> T): Query<T> =
      Query(-1_892_589_015, arrayOf("sync_capture"), driver, "sync_bookkeeping.sq", "captureState",
      "SELECT enabled, full_pending FROM sync_capture WHERE id = 1") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun captureState(): Query<CaptureState> = captureState { enabled, full_pending ->
    CaptureState(
      enabled,
      full_pending
    )
  }

  /**
   * True while sync_outbox holds at least one captured change.
   */
  public fun outboxNonEmpty(): Query<Boolean> = Query(-1_883_226_341, arrayOf("sync_outbox"), driver,
      "sync_bookkeeping.sq", "outboxNonEmpty",
      "SELECT EXISTS (SELECT 1 FROM sync_outbox)") { cursor ->
    cursor.getBoolean(0)!!
  }

  public fun appliedAll(): Query<String> = Query(661_558_434, arrayOf("sync_applied"), driver,
      "sync_bookkeeping.sq", "appliedAll", "SELECT name FROM sync_applied") { cursor ->
    cursor.getString(0)!!
  }

  public fun <T : Any> cursorAll(mapper: (device: String, seq: Long) -> T): Query<T> =
      Query(1_559_897_581, arrayOf("sync_cursor"), driver, "sync_bookkeeping.sq", "cursorAll",
      "SELECT sync_cursor.device, sync_cursor.seq FROM sync_cursor") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun cursorAll(): Query<Sync_cursor> = cursorAll { device, seq ->
    Sync_cursor(
      device,
      seq
    )
  }

  /**
   * Every id re-key committed to ks_id_remap, in insertion order.
   */
  public fun <T : Any> idRemapPublished(mapper: (
    kind: String,
    old_id: String,
    new_id: String,
  ) -> T): Query<T> = Query(208_729_566, arrayOf("ks_id_remap"), driver, "sync_bookkeeping.sq",
      "idRemapPublished",
      "SELECT ks_id_remap.kind, ks_id_remap.old_id, ks_id_remap.new_id FROM ks_id_remap ORDER BY rowid") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  public fun idRemapPublished(): Query<Ks_id_remap> = idRemapPublished { kind, old_id, new_id ->
    Ks_id_remap(
      kind,
      old_id,
      new_id
    )
  }

  public fun setCapture(enabled: Long, full_pending: Long): QueryResult<Long> {
    val result = driver.execute(256_459_074,
        "UPDATE sync_capture SET enabled = ?, full_pending = ? WHERE id = 1", 2) {
          bindLong(0, enabled)
          bindLong(1, full_pending)
        }
    notifyQueries(256_459_074) { emit ->
      emit("sync_capture")
    }
    return result
  }

  public fun clearFullPending(): QueryResult<Long> {
    val result = driver.execute(-1_614_632_519,
        "UPDATE sync_capture SET full_pending = 0 WHERE id = 1", 0)
    notifyQueries(-1_614_632_519) { emit ->
      emit("sync_capture")
    }
    return result
  }

  public fun clearOutbox(): QueryResult<Long> {
    val result = driver.execute(16_645_996, "DELETE FROM sync_outbox", 0)
    notifyQueries(16_645_996) { emit ->
      emit("sync_outbox")
    }
    return result
  }

  /**
   * Drops the changes up to and including seq, the high-water mark of a sent export. Changes
   * captured after the export keep their rows.
   */
  public fun deleteOutboxUpTo(seq: Long): QueryResult<Long> {
    val result = driver.execute(114_786_844, "DELETE FROM sync_outbox WHERE seq <= ?", 1) {
          bindLong(0, seq)
        }
    notifyQueries(114_786_844) { emit ->
      emit("sync_outbox")
    }
    return result
  }

  public fun insertApplied(name: String): QueryResult<Long> {
    val result = driver.execute(-1_806_654_970,
        "INSERT OR IGNORE INTO sync_applied (name) VALUES (?)", 1) {
          bindString(0, name)
        }
    notifyQueries(-1_806_654_970) { emit ->
      emit("sync_applied")
    }
    return result
  }

  public fun deleteApplied(name: String): QueryResult<Long> {
    val result = driver.execute(-1_499_919_660, "DELETE FROM sync_applied WHERE name = ?", 1) {
          bindString(0, name)
        }
    notifyQueries(-1_499_919_660) { emit ->
      emit("sync_applied")
    }
    return result
  }

  public fun clearApplied(): QueryResult<Long> {
    val result = driver.execute(829_328_046, "DELETE FROM sync_applied", 0)
    notifyQueries(829_328_046) { emit ->
      emit("sync_applied")
    }
    return result
  }

  /**
   * Keeps the larger sequence, as the merge does: stored 7 with 5 stays 7, with 9 becomes 9.
   */
  public fun upsertCursor(device: String, seq: Long): QueryResult<Long> {
    val result = driver.execute(-101_584_221, """
        |INSERT INTO sync_cursor (device, seq) VALUES (?, ?)
        |ON CONFLICT(device) DO UPDATE SET seq = MAX(seq, excluded.seq)
        """.trimMargin(), 2) {
          bindString(0, device)
          bindLong(1, seq)
        }
    notifyQueries(-101_584_221) { emit ->
      emit("sync_cursor")
    }
    return result
  }

  public fun clearCursors(): QueryResult<Long> {
    val result = driver.execute(-1_545_424_370, "DELETE FROM sync_cursor", 0)
    notifyQueries(-1_545_424_370) { emit ->
      emit("sync_cursor")
    }
    return result
  }
}
