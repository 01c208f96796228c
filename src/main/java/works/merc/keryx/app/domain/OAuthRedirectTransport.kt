package works.merc.keryx.app.domain

/** How an OAuth sign-in gets the provider's redirect back into the app. */
interface OAuthRedirectTransport {
    /**
     * Calls [launchBrowser] with the redirect URI this transport listens on (the caller builds the
     * authorize URL with it and opens it), then waits up to [timeoutMillis] for the callback that
     * carries [state]. Null on timeout.
     */
    suspend fun capture(
        state: String,
        timeoutMillis: Long,
        launchBrowser: suspend (redirectUri: String) -> Unit,
    ): OAuthCallbackParams?
}
