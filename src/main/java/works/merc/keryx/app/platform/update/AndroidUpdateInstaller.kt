/*
 * Names used by the Android update installer: the install-result broadcast action, the install
 * session name and the log tag.
 */
package works.merc.keryx.app.platform.update

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.domain.AvailableUpdate
import works.merc.keryx.app.domain.InstallLaunchResult
import works.merc.keryx.app.domain.UpdateInstaller
import works.merc.keryx.app.domain.UpdatePlan
import works.merc.keryx.app.domain.canInstallAndroidApkUpdate
import works.merc.keryx.app.platform.AndroidAppContext

private const val INSTALL_RESULT_ACTION = "works.merc.keryx.app.UPDATE_INSTALL_RESULT"

private const val INSTALL_SESSION_NAME = "keryx_update"

private const val TAG = "AndroidUpdateInstaller"

/**
 * Installs a downloaded APK through a [PackageInstaller] session. The session's status comes back
 * as a broadcast to an [InstallResultReceiver], which shows the system's confirmation screen.
 */
class AndroidUpdateInstaller : UpdateInstaller {
    private val context get() = AndroidAppContext.application

    /** Only APK installs, and only once the user lets this app install packages. */
    override fun canInstall(plan: UpdatePlan): Boolean =
        canInstallAndroidApkUpdate(plan, context.packageManager.canRequestPackageInstalls())

    override suspend fun install(filePath: String, update: AvailableUpdate): InstallLaunchResult =
        withContext(Dispatchers.IO) {
            try {
                val installer = context.packageManager.packageInstaller
                val sessionId = installer.createSession(
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
                )
                installer.openSession(sessionId).use { session ->
                    val file = File(filePath)
                    try {
                        file.inputStream().use { input ->
                            session.openWrite(INSTALL_SESSION_NAME, 0, file.length()).use { output ->
                                input.copyTo(output)
                                session.fsync(output)
                            }
                        }
                    } catch (e: Exception) {
                        session.abandon()
                        throw e
                    }
                    // The receiver unregisters itself from this same context once the install ends.
                    ContextCompat.registerReceiver(
                        context,
                        InstallResultReceiver(context),
                        IntentFilter(INSTALL_RESULT_ACTION),
                        ContextCompat.RECEIVER_NOT_EXPORTED,
                    )
                    // Mutable, so that the installer can add its status extras.
                    val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                    val statusIntent = PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        Intent(INSTALL_RESULT_ACTION).setPackage(context.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or mutable,
                    )
                    session.commit(statusIntent.intentSender)
                }
                InstallLaunchResult.Launched
            } catch (e: Exception) {
                Log.warn(TAG, "Could not start the install of ${update.version}", e)
                InstallLaunchResult.Failed(e.message ?: e.toString())
            }
        }
}
