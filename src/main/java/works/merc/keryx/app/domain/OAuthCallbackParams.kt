/*
 * The query of an OAuth redirect, and the channel on which the app's launcher Activity hands
 * redirects to the custom-scheme transport.
 */
package works.merc.keryx.app.domain

import io.ktor.http.parseQueryString
import kotlinx.coroutines.flow.MutableSharedFlow

/** What the provider sent back: a [code] to trade for tokens, or an [error]. */
class OAuthCallbackParams(
    val state: String?,
    val code: String?,
    val error: String?,
) {
    companion object {
        /** Reads the callback from a redirect [uri] such as `keryx://oauth2/callback?code=…&state=…`. */
        fun fromUri(uri: String): OAuthCallbackParams {
            val query = parseQueryString(uri.substringAfter('?', "").substringBefore('#'))
            return OAuthCallbackParams(query["state"], query["code"], query["error_description"] ?: query["error"])
        }
    }
}

/** Redirects that reached the app through its `keryx://oauth2/callback` intent filter. */
object OAuthRedirects {
    const val REDIRECT_URI = "keryx://oauth2/callback"

    /** Collected by [CustomUriRedirectTransport] while a sign-in waits. */
    val callbacks = MutableSharedFlow<OAuthCallbackParams>(extraBufferCapacity = 4)

    /**
     * Hands the URI the app was opened with to a waiting sign-in. MainActivity calls it with the
     * data of each VIEW intent (onCreate and onNewIntent); false when [uri] is no OAuth redirect.
     */
    fun deliver(uri: String): Boolean =
        uri.startsWith(REDIRECT_URI) && callbacks.tryEmit(OAuthCallbackParams.fromUri(uri))
}
