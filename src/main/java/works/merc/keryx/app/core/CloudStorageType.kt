package works.merc.keryx.app.core

/** The cloud stores that sync can use; [id] is what settings and token stores keep. */
enum class CloudStorageType(val id: String) {
    DROPBOX("dropbox"),
    ONEDRIVE("onedrive"),
    GOOGLE_DRIVE("google_drive"),
    NEXTCLOUD("nextcloud"),
    ;

    /** Whether the user names the server to connect to (a self-hosted store). */
    val requiresServerUrl: Boolean get() = this == NEXTCLOUD

    companion object {
        fun fromId(id: String?): CloudStorageType? = entries.firstOrNull { it.id == id }
    }
}
