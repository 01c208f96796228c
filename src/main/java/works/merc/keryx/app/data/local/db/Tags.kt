/*
 * Holds one tag row. Name, color and sort_order each carry their own nullable update timestamp
 * alongside the row-wide updated_at.
 */
package works.merc.keryx.app.data.local.db

public data class Tags(
  public val id: String,
  public val name: String,
  public val color: String?,
  public val sort_order: Long,
  public val deleted_at: Long?,
  public val updated_at: Long,
  public val created_at: Long,
  public val name_updated_at: Long?,
  public val color_updated_at: Long?,
  public val sort_order_updated_at: Long?,
  public val v2_id: String?,
)
