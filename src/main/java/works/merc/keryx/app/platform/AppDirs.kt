package works.merc.keryx.app.platform

/** The app's private directories, as absolute paths. */
object AppDirs {
    /** Files the system may clear: sync downloads, temporary databases, web view data. */
    fun cacheDir(): String = AndroidAppContext.application.cacheDir.absolutePath

    /** Files kept until the app is removed, such as `local_settings.json`. */
    fun appDataDir(): String = AndroidAppContext.application.filesDir.absolutePath
}
