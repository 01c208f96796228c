package works.merc.keryx.app.core

/**
 * A cloud sync detected a conflict.
 */
class SyncConflictException : KeryxException("Sync conflict detected")
