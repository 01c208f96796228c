/*
 * Names used by the Android update installer: the install-result broadcast action, the install
 * session name and the log tag.
 */
package works.merc.keryx.app.platform.update

@Suppress("unused")
private const val INSTALL_RESULT_ACTION = "works.merc.keryx.app.UPDATE_INSTALL_RESULT"

@Suppress("unused")
private const val INSTALL_SESSION_NAME = "keryx_update"

@Suppress("unused")
private const val TAG = "AndroidUpdateInstaller"
