package works.merc.keryx.app.core

/** A cloud storage operation failed. */
class CloudStorageException(message: String) : KeryxException(message)
