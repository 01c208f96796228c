package works.merc.keryx.app.core

/** Build facts that the About dialog and the self-updater read. */
object AppInfo {
    const val version: String = "1.0.0"

    /** `owner/name` of the repository whose releases the self-updater checks. */
    const val updateRepo: String = "merc-works/keryx"
}
