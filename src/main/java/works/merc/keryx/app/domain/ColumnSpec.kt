package works.merc.keryx.app.domain

/**
 * One column of a table schema: its name, kind and nullability.
 */
data class ColumnSpec(
    val name: String,
    val kind: ColumnKind,
    val notNull: Boolean,
)
