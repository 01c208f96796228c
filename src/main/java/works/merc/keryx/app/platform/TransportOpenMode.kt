package works.merc.keryx.app.platform

/**
 * How to open a transport database, chosen per caller.
 */
enum class TransportOpenMode {
    /** Read-only: the database file is not written. */
    READ_ONLY,

    /** An existing, writable database. */
    READ_WRITE,

    /** Created-if-absent, writable. */
    CREATE,
}
