/*
 * Pairs a feed_id with a tag_id from a two-column result.
 */
package works.merc.keryx.app.data.local.db

public data class WatchAllActive(
  public val feed_id: String,
  public val tag_id: String,
)
