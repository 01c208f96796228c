/*
 * Stand-in for Google's on-device authorization service (part of Play services, which no public
 * registry serves). It grants at once, without a consent screen: it asks Google's OAuth endpoints
 * for a code for the scope and trades it for an access token, as the service does for the
 * device's account. Here those endpoints are the stand-ins in stubs/servers.
 */
package works.merc.keryx.stubs.google

import android.content.Intent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.http.HttpHeaders
import io.ktor.http.parameters
import io.ktor.http.parseQueryString
import kotlinx.serialization.json.Json
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.data.cloud.GoogleAuthorizationGrant
import works.merc.keryx.app.data.cloud.GoogleAuthorizationService
import works.merc.keryx.app.data.cloud.requestOAuthTokens

object StandInGoogleAuthorization : GoogleAuthorizationService {
    private const val CLIENT_ID = "keryx-android"
    private const val REDIRECT_URI = "keryx://oauth2/callback"
    private val http by lazy { HttpClient(OkHttp) { followRedirects = false } }

    override suspend fun authorize(scope: String): GoogleAuthorizationGrant {
        val consent = http.get("https://accounts.google.com/o/oauth2/v2/auth") {
            parameter("client_id", CLIENT_ID)
            parameter("redirect_uri", REDIRECT_URI)
            parameter("response_type", "code")
            parameter("scope", scope)
        }
        val code = consent.headers[HttpHeaders.Location]?.let { parseQueryString(it.substringAfter('?', ""))["code"] }
            ?: return GoogleAuthorizationGrant(null)
        val form = parameters {
            append("grant_type", "authorization_code")
            append("code", code)
            append("client_id", CLIENT_ID)
            append("redirect_uri", REDIRECT_URI)
        }
        val now = SystemClock.nowMillis()
        return when (val tokens = requestOAuthTokens(http, Json, SystemClock, "https://oauth2.googleapis.com/token", form, null) {}) {
            is Result.Ok -> GoogleAuthorizationGrant(tokens.value.accessToken, tokens.value.expiresAtMillis?.let { (it - now) / 1_000 })
            is Result.Err -> GoogleAuthorizationGrant(null)
        }
    }

    override fun grantFromIntent(data: Intent) = GoogleAuthorizationGrant(data.getStringExtra("access_token"))
}
