package works.merc.keryx.app.domain

/** The kinds of release files an install can update itself from, by [fileExtension]. */
enum class UpdateAssetKind(val fileExtension: String) {
    ANDROID_APK("apk"),
}

/** A release file for this install: its [kind], [name], download [url] and [size] in bytes (0 when unknown). */
data class UpdateAsset(
    val kind: UpdateAssetKind,
    val name: String,
    val url: String,
    val size: Long,
)
