/*
 * Reads and writes the feed_tags links between feeds and tags. A link is never deleted: removal
 * stores a deleted_at tombstone, so the change reaches the outbox and syncs like any other row.
 * Both ids are resolved through ks_id_remap before they are stored, as the other writes do.
 */
package works.merc.keryx.app.data.local.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class Feed_tagsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Live links whose tag is live too. Re-runs on writes to feed_tags and to tags, since deleting a
   * tag hides its links.
   */
  public fun <T : Any> watchAllActive(mapper: (feed_id: String, tag_id: String) -> T): Query<T> =
      Query(1_736_991_168, arrayOf("feed_tags", "tags"), driver, "feed_tags.sq", "watchAllActive",
      """
      |SELECT ft.feed_id, ft.tag_id FROM feed_tags ft
      |INNER JOIN tags t ON t.id = ft.tag_id
      |WHERE ft.deleted_at IS NULL AND t.deleted_at IS NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun watchAllActive(): Query<WatchAllActive> = watchAllActive { feed_id, tag_id ->
    WatchAllActive(
      feed_id,
      tag_id
    )
  }

  /**
   * Attaches (deleted_at NULL) or detaches (deleted_at set) a tag. On an existing pair only
   * deleted_at changes, and updated_at becomes MAX(incoming, stored+1) so it always rises.
   */
  public fun upsert(
    feed_id: String,
    tag_id: String,
    deleted_at: Long?,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_615_001_865, """
        |INSERT INTO feed_tags (feed_id, tag_id, deleted_at, updated_at)
        |VALUES (
        |    COALESCE((SELECT id FROM feeds WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?),
        |    COALESCE((SELECT id FROM tags WHERE id = ?), (SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?),
        |    ?, ?
        |)
        |ON CONFLICT(feed_id, tag_id) DO UPDATE SET
        |    deleted_at = excluded.deleted_at,
        |    updated_at = MAX(excluded.updated_at, updated_at + 1)
        """.trimMargin(), 8) {
          bindString(0, feed_id)
          bindString(1, feed_id)
          bindString(2, feed_id)
          bindString(3, tag_id)
          bindString(4, tag_id)
          bindString(5, tag_id)
          bindLong(6, deleted_at)
          bindLong(7, updated_at)
        }
    notifyQueries(-1_615_001_865) { emit ->
      emit("feed_tags")
      emit("sync_outbox")
    }
    return result
  }
}
