/*
 * Handles PackageInstaller status broadcasts for an update install. A pending-user-action status
 * launches the system confirmation screen and keeps the receiver registered so it can get the
 * final result. Any other status unregisters the receiver and logs a warning unless the install
 * succeeded.
 */
package works.merc.keryx.app.platform.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.core.content.IntentCompat

import works.merc.keryx.app.core.Log

@Suppress("DEPRECATION")
internal class InstallResultReceiver(private val context: Context) : BroadcastReceiver() {
    override fun onReceive(
        receivedContext: Context,
        intent: Intent,
    ) {
        // A missing status extra falls back to STATUS_FAILURE, so it ends up in the
        // unregister-and-warn branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity launch the confirmation screen from a
                // context that is not an Activity.
                val confirmIntent =
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                        ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                if (confirmIntent != null) {
                    context.startActivity(confirmIntent)
                }
            }

            else -> {
                // Every status except pending user action is treated as final. The receiver must
                // have been registered on this same context, or unregisterReceiver throws.
                context.unregisterReceiver(this)
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    Log.warn("AndroidUpdateInstaller", "Update install finished with status $status: $msg")
                }
            }
        }
    }
}
