/*
 * A release as a GitHub-style releases API describes it (`GET /repos/{owner}/{name}/releases/latest`):
 * its tag, its page, its notes and the files attached to it.
 */
package works.merc.keryx.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReleaseInfo(
    @SerialName("tag_name") val tagName: String? = null,
    @SerialName("html_url") val htmlUrl: String = "",
    val body: String? = null,
    val assets: List<Asset> = emptyList(),
) {
    /** A file attached to the release: its [name], where to download it and its size in bytes. */
    @Serializable
    data class Asset(
        val name: String,
        @SerialName("browser_download_url") val downloadUrl: String,
        val size: Long = 0,
    )
}
