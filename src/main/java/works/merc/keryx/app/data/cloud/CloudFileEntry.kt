package works.merc.keryx.app.data.cloud

/**
 * A file enumerated by [CloudStorage.list], carrying the [rev] the
 * backend reported.
 */
data class CloudFileEntry(val name: String, val rev: String, val size: Long)
