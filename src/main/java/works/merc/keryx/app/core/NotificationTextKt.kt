@file:JvmName("NotificationTextKt")

package works.merc.keryx.app.core

/**
 * Error kinds that [syncErrorKind] passes through unchanged.
 */
private val SYNC_ERROR_KINDS = setOf(
    ErrorKind.CLOUD_AUTH,
    ErrorKind.SCHEMA_VERSION,
    ErrorKind.CLOUD_DATA_INCOMPATIBLE,
    ErrorKind.SYNC_CONFLICT,
    ErrorKind.CLOUD_STORAGE
)

/**
 * Maps any [KeryxException] to its [ErrorKind].
 *
 * [FeedNotFoundException.isGone] maps to [ErrorKind.FEED_GONE], otherwise
 * [ErrorKind.FEED_NOT_FOUND]. [UpdateException] maps to [ErrorKind.UPDATE].
 * [FeedDiscoveryException] maps to [ErrorKind.GENERIC].
 */
val KeryxException.errorKind: ErrorKind
    get() = when (this) {
        is FeedTimeoutException -> ErrorKind.FEED_TIMEOUT
        is FeedFetchException -> ErrorKind.FEED_FETCH
        is FeedParseException -> ErrorKind.FEED_PARSE
        is FeedNotFoundException ->
            if (isGone) ErrorKind.FEED_GONE else ErrorKind.FEED_NOT_FOUND
        is CloudAuthException -> ErrorKind.CLOUD_AUTH
        is CloudDataIncompatibleException -> ErrorKind.CLOUD_DATA_INCOMPATIBLE
        is CloudStorageException -> ErrorKind.CLOUD_STORAGE
        is SyncConflictException -> ErrorKind.SYNC_CONFLICT
        is SchemaVersionException -> ErrorKind.SCHEMA_VERSION
        is UpdateException -> ErrorKind.UPDATE
        is FeedDiscoveryException -> ErrorKind.GENERIC
        is NextcloudServerException -> when (problem) {
            NextcloudServerProblem.HTTPS_REQUIRED -> ErrorKind.NEXTCLOUD_HTTPS_REQUIRED
            NextcloudServerProblem.NOT_NEXTCLOUD -> ErrorKind.NEXTCLOUD_NOT_FOUND
            NextcloudServerProblem.UNREACHABLE -> ErrorKind.NEXTCLOUD_UNREACHABLE
        }
        // Exhaustive over the sealed KeryxException hierarchy; no `else`
        // so a new subclass without a branch fails to compile.
    }

/**
 * Maps a [KeryxException] to an [ErrorKind] from the sync-time error surface.
 *
 * Only the sync-relevant kinds pass through; any other kind falls back
 * to [ErrorKind.GENERIC].
 *
 * Sync-relevant kinds: [ErrorKind.CLOUD_AUTH], [ErrorKind.SCHEMA_VERSION],
 * [ErrorKind.CLOUD_DATA_INCOMPATIBLE], [ErrorKind.SYNC_CONFLICT],
 * [ErrorKind.CLOUD_STORAGE].
 */
val KeryxException.syncErrorKind: ErrorKind
    get() {
        // errorKind has a branch for every KeryxException subclass, so every exception gets a kind
        // before this filter runs.
        val kind = errorKind
        // For example, a FeedTimeoutException gives FEED_TIMEOUT, which is not in
        // SYNC_ERROR_KINDS, so GENERIC is returned; a CloudAuthException stays CLOUD_AUTH. Adding
        // a kind to the set lets it surface from sync.
        return if (kind in SYNC_ERROR_KINDS) kind else ErrorKind.GENERIC
    }
