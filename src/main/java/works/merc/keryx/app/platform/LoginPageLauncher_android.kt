package works.merc.keryx.app.platform

import android.content.Intent
import works.merc.keryx.app.domain.BrowserLoginPageLauncher
import works.merc.keryx.app.domain.LoginPageLauncher

/** Opens sign-in pages in the browser; closing brings the app's task back to the front. */
val androidLoginPageLauncher: LoginPageLauncher = BrowserLoginPageLauncher(
    returnToApp = {
        val application = AndroidAppContext.application
        application.packageManager.getLaunchIntentForPackage(application.packageName)
            ?.let { application.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    },
)
