/*
 * Pairs a folderId with its count of unread live articles.
 */
package works.merc.keryx.app.data.local.db

public data class WatchUnreadCountsByFolder(
  public val folderId: String,
  public val cnt: Long,
)
