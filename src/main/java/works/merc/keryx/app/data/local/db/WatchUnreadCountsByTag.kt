/*
 * Pairs a tag_id with its count of unread live articles.
 */
package works.merc.keryx.app.data.local.db

public data class WatchUnreadCountsByTag(
  public val tag_id: String,
  public val cnt: Long,
)
