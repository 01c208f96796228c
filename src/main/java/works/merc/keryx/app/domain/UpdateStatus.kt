package works.merc.keryx.app.domain

import works.merc.keryx.app.core.UpdateException

/**
 * The outcome of an update check.
 */
sealed interface UpdateStatus {
    /** No newer release. */
    data object UpToDate : UpdateStatus

    /** A newer release ([version]) is available at [url]. */
    data class Available(
        val version: String,
        val url: String,
        val releaseNotes: String? = null,
        val asset: UpdateAsset? = null,
    ) : UpdateStatus

    /** The check itself failed. */
    data class Failed(val exception: UpdateException) : UpdateStatus
}
