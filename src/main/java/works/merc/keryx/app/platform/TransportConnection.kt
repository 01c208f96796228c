package works.merc.keryx.app.platform

/**
 * A transport database connection. On Android it is backed by the requery
 * SQLite fork.
 */
interface TransportConnection : AutoCloseable {
    /** Executes a statement. */
    fun exec(sql: String)

    /** Runs a query, returning every row's columns rendered as text. */
    fun queryRows(sql: String): List<List<String?>>

    /** Runs [block] inside a SQLite transaction. */
    fun <T> transaction(block: () -> T): T
}
