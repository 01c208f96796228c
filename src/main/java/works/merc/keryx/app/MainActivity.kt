package works.merc.keryx.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import org.koin.android.ext.android.inject
import works.merc.keryx.app.domain.AppForeground
import works.merc.keryx.app.domain.OAuthRedirects
import works.merc.keryx.app.platform.AndroidAuthorizationHost
import works.merc.keryx.app.platform.AndroidFileSelector
import works.merc.keryx.app.ui.navigation.AddFeedRequests

/**
 * The launcher activity: shows [App] and hands shared feed URLs, sign-in results and the documents
 * picked in the system's file dialogs to the app.
 */
class MainActivity : ComponentActivity() {
    private val addFeedRequests: AddFeedRequests by inject()
    private val foreground: AppForeground by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidAuthorizationHost.attach(
            registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
                AndroidAuthorizationHost.onResult(it)
            },
        )
        AndroidFileSelector.attach(
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { AndroidFileSelector.onResult(it) },
        )
        if (savedInstanceState == null) handleIntent(intent)
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        foreground.set(true)
    }

    override fun onStop() {
        foreground.set(false)
        super.onStop()
    }

    override fun onDestroy() {
        AndroidAuthorizationHost.detach(retainPending = isChangingConfigurations)
        AndroidFileSelector.detach(retainPending = isChangingConfigurations)
        super.onDestroy()
    }

    /**
     * A URL shared from another app opens the add-feed dialog with it; the browser's sign-in
     * redirect (`keryx://oauth2/callback`) completes the connect flow that waits for it.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()?.takeIf { it.isNotEmpty() }?.let(addFeedRequests::request)
        } else if (intent?.action == Intent.ACTION_VIEW) {
            intent.dataString?.let(OAuthRedirects::deliver)
        }
    }
}
