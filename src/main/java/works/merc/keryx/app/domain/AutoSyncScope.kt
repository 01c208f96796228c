package works.merc.keryx.app.domain

/** How much an automatic sync may transfer on the current network, from nothing up to everything. */
enum class AutoSyncScope {
    NONE,

    /** Deltas only: bases, full sends and the pre-delta file wait. */
    NO_BULK_TRANSFER,
    FULL,
}
