/*
 * Runs the PKCE authorization-code flow against Dropbox, in the shape of OneDriveAuthManager:
 * offline access asks for a refresh token, refresh keeps it (Dropbox sends no new one), and
 * revoke withdraws the access token.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.http.isSuccess
import io.ktor.http.parameters
import kotlinx.serialization.json.Json
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock

/** Dropbox authentication via OAuth2 Authorization Code + PKCE (public client, no secret). */
class DropboxAuthManager(
    private val client: HttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val clock: Clock = SystemClock,
) : CloudAuthManager {

    // Endpoints and scope shared by the authorize, exchange and refresh requests.
    private companion object {
        const val TAG = "DropboxAuth"
        /**
         * Space-separated scopes that buildPkceAuthorizeUrl sends as the scope parameter: read
         * metadata and content, and write content.
         */
        const val SCOPE = "files.metadata.read files.content.read files.content.write"
        const val TOKEN_URL = "https://api.dropboxapi.com/oauth2/token"
    }

    // The shared PKCE URL already carries a query, so "&" joins the extra parameter; offline
    // access asks Dropbox for a refresh token.
    override fun buildAuthorizeUrl(clientId: String, redirectUri: String, codeChallenge: String, state: String): String =
        buildPkceAuthorizeUrl(
            "https://www.dropbox.com/oauth2/authorize",
            clientId, redirectUri, codeChallenge, state, SCOPE,
        ) + "&token_access_type=offline"

    // With no earlier refresh token to keep, keepRefreshToken is null, so an answer without
    // refresh_token leaves the result without one.
    override suspend fun exchangeCode(
        clientId: String, code: String, codeVerifier: String, redirectUri: String,
    ): Result<OAuthTokens> = requestOAuthTokens(
        client, json, clock, TOKEN_URL,
        parameters {
            append("grant_type", "authorization_code")
            append("code", code)
            append("client_id", clientId)
            append("redirect_uri", redirectUri)
            // Its S256 hash went out as code_challenge in the authorize URL; the token endpoint
            // checks that the two match.
            append("code_verifier", codeVerifier)
        },
        keepRefreshToken = null, tokenRequestFailureLogger(TAG, "Dropbox"),
    )

    // If the answer carries no refresh_token, the returned tokens keep the one passed in.
    override suspend fun refresh(clientId: String, refreshToken: String): Result<OAuthTokens> = requestOAuthTokens(
        client, json, clock, TOKEN_URL,
        parameters {
            append("grant_type", "refresh_token")
            append("refresh_token", refreshToken)
            append("client_id", clientId)
        },
        keepRefreshToken = refreshToken, tokenRequestFailureLogger(TAG, "Dropbox"),
    )

    // A status outside 2xx goes through cloudError: 401 and 403 become CloudAuthException, any
    // other a CloudStorageException.
    override suspend fun revoke(accessToken: String): Result<Unit> {
        val r = client.post("https://api.dropboxapi.com/2/auth/token/revoke") { bearerAuth(accessToken) }
        return if (r.status.isSuccess()) Result.Ok(Unit) else cloudError(r, "Dropbox")
    }
}
