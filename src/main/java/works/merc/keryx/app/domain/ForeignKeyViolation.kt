/*
 * Carries one reported foreign key violation: child table, nullable row id, parent table and key
 * id.
 */
package works.merc.keryx.app.domain

data class ForeignKeyViolation(
    val table: String,
    val rowId: Long?,
    val parent: String,
    val foreignKeyId: Long,
)
