/*
 * One feed's fetch problem: its error counter and the last error text, if any.
 */
package works.merc.keryx.app.data.local.db

public data class WatchProblems(
  public val feed_id: String,
  public val error_count: Long,
  public val last_error: String?,
)
