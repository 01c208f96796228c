package works.merc.keryx.app.data.cloud

/** Provider name of the Dropbox backend. */
private const val PROVIDER_NAME = "Dropbox"

/**
 * Dropbox's error tag for an account without enough free space.
 */
private const val INSUFFICIENT_SPACE = "insufficient_space"
