package works.merc.keryx.app.domain

/**
 * Launches the provider's **authorization URL** in the user's browser.
 * The port keeps the domain free of any platform type.
 */
interface AuthorizationLauncher {
    /**
     * Hand [authorizeUrl] to an external app, with the [redirectUri] the
     * authorization is expected to return to.
     */
    fun launch(authorizeUrl: String, redirectUri: String)
}

/**
 * The scheme of [uri] — the text before its first `:` — or null if there
 * isn't one.
 */
fun schemeOf(uri: String): String? {
    val i = uri.indexOf(':')
    if (i <= 0) return null
    return uri.substring(0, i)
}
