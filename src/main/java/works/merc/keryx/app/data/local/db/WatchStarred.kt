/*
 * Holds one item row in the same shape as WatchAll, with is_read and is_starred stored as Long.
 */
package works.merc.keryx.app.data.local.db

public data class WatchStarred(
  public val id: String,
  public val feed_id: String,
  public val title: String,
  public val url: String,
  public val published_at: Long?,
  public val created_at: Long,
  public val is_read: Long,
  public val is_starred: Long,
)
