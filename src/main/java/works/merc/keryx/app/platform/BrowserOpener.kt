package works.merc.keryx.app.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import works.merc.keryx.app.core.Log

private const val TAG = "BrowserOpener"

/** Opens web pages in the user's browser. */
object BrowserOpener {
    /** Opens [url] in the browser; logs and does nothing when no app can show it. */
    fun open(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            AndroidAppContext.application.startActivity(intent)
            ExternalAppLaunch.markLaunched()
        } catch (e: ActivityNotFoundException) {
            Log.warn(TAG, "No app opens $url", e)
        }
    }
}
