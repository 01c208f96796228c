/*
 * Hands text to the system share sheet, started from the application context.
 */
package works.merc.keryx.app.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import works.merc.keryx.app.core.Log

private const val TAG = "ShareSheet"

/** The platform share sheet. */
object ShareSheet {
    /** Shares [url] as plain text, with [title] as its subject, through a chooser titled [chooserTitle]. */
    fun shareText(url: String, title: String?, chooserTitle: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title)
        val chooser = Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            AndroidAppContext.application.startActivity(chooser)
            ExternalAppLaunch.markLaunched()
        } catch (e: ActivityNotFoundException) {
            Log.warn(TAG, "No share sheet", e)
        }
    }
}
