package works.merc.keryx.app.core

/**
 * Local and cloud schema versions do not match.
 *
 * @property localVersion the local database schema version
 * @property cloudVersion the schema version found on the cloud
 */
class SchemaVersionException(val localVersion: Long, val cloudVersion: Long) :
    KeryxException("Schema version mismatch")
