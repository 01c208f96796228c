package works.merc.keryx.app.domain

/**
 * Category of a failed SQLite statement.
 */
enum class SqliteFailureCategory {
    /** A constraint rejected the statement. */
    CONSTRAINT,

    /** The database is corrupt. */
    CORRUPT,

    /** A statement-level error of any other kind. */
    STATEMENT_ERROR,

    /** Anything else. */
    OTHER,
}
