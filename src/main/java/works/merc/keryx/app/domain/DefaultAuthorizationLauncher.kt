package works.merc.keryx.app.domain

import works.merc.keryx.app.platform.BrowserOpener

/** [AuthorizationLauncher] that opens the authorize URL via [BrowserOpener]. [redirectUri] is ignored. */
object DefaultAuthorizationLauncher : AuthorizationLauncher {
    override fun launch(authorizeUrl: String, redirectUri: String) {
        // Nothing here waits for the redirect; launch returns after opening.
        BrowserOpener.open(authorizeUrl)
    }
}
