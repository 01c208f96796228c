/*
 * Row of a Long seq, non-null tbl and pk strings, a nullable pk2, and a Long heavy.
 */
package works.merc.keryx.app.data.local.db

data class Sync_outbox(
    val seq: Long,
    val tbl: String,
    val pk: String,
    val pk2: String?,
    val heavy: Long,
)
