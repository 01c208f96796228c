/*
 * Pairs a feed_id with its count of unread live articles.
 */
package works.merc.keryx.app.data.local.db

public data class WatchUnreadCountsByFeed(
  public val feed_id: String,
  public val cnt: Long,
)
