/*
 * Describes an installation: its kind, optional root and launcher paths, and two flags.
 */
package works.merc.keryx.app.platform

data class InstallLocation(
    val kind: InstallKind,
    val appRoot: String?,
    val launcherPath: String?,
    val parentWritable: Boolean,
    val translocated: Boolean,
)
