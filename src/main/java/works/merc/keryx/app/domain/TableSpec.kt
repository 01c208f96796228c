/*
 * Describes a table's columns and primary key without any SQL and derives altered copies of it.
 * `init` rejects a spec whose primary key is empty or names a column the table lacks. Every
 * derived copy runs that check again.
 */
package works.merc.keryx.app.domain

/** The portable shape of a table, stated independently of its SQL. */
data class TableSpec(
    val name: String,
    val columns: List<ColumnSpec>,
    val primaryKey: List<String>,
) {
    /**
     * `without` and `copy` rerun this check, so removing a primary key column throws here.
     */
    init {
        require(primaryKey.isNotEmpty() && primaryKey.all { key -> columns.any { it.name == key } }) {
            "Primary key of $name must name its own columns"
        }
    }

    /**
     * Recomputed on every access, in declaration order.
     */
    val columnNames: List<String> get() = columns.map { it.name }

    /** The table with [names] removed, keeping the remaining columns in order. */
    fun without(vararg names: String): TableSpec = copy(columns = columns.filter { it.name !in names })

    /** The table with [column] added immediately after [after]. */
    fun withColumnAfter(after: String, column: ColumnSpec): TableSpec {
        // `indexOfFirst` gives -1 when the column is absent, which the `require` turns into an
        // error.
        val index = columns.indexOfFirst { it.name == after }
        require(index >= 0) { "No column $after in $name" }
        // Inserts at index + 1. With columns [a, b] and after = a, the result is [a, column, b].
        val updated = columns.toMutableList().apply { add(index + 1, column) }
        return copy(columns = updated)
    }

    /** The table with [extra] columns appended in order. */
    fun plus(vararg extra: ColumnSpec): TableSpec = copy(columns = columns + extra)
}
