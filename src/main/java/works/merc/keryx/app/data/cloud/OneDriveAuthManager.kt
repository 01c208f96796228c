/*
 * Runs the PKCE authorization-code flow against Microsoft's consumers endpoints. buildAuthorizeUrl
 * yields the browser URL that carries the challenge and state. exchangeCode trades the returned
 * code and the original verifier for tokens, and refresh renews them later. Both token calls go
 * through tokenRequest to a single token endpoint.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.HttpClient
import io.ktor.http.Parameters
import io.ktor.http.parameters
import kotlinx.serialization.json.Json
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock

/**
 * OneDrive authentication via OAuth2 Authorization Code + PKCE.
 *
 * Uses /consumers; no client secret is sent (public client).
 */
class OneDriveAuthManager(
    private val client: HttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val clock: Clock = SystemClock
) : CloudAuthManager {

    private companion object {
        const val TAG = "OneDriveAuth"
    }

    override fun buildAuthorizeUrl(
        clientId: String,
        redirectUri: String,
        codeChallenge: String,
        state: String
    ): String {
        // The same scope string is repeated in exchangeCode and refresh. offline_access is what
        // asks the Microsoft identity platform for a refresh token, so without it refresh would
        // have nothing to send.
        val scope = "Files.ReadWrite.AppFolder offline_access"
        return buildPkceAuthorizeUrl(
            "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize",
            clientId, redirectUri, codeChallenge, state, scope)
    }

    override suspend fun exchangeCode(
        clientId: String, code: String, codeVerifier: String, redirectUri: String
    ): Result<OAuthTokens> {
        val scope = "Files.ReadWrite.AppFolder offline_access"
        val form = parameters {
            append("grant_type", "authorization_code")
            append("code", code)
            append("client_id", clientId)
            append("redirect_uri", redirectUri)
            // This must be the exact verifier whose challengeS256 value went into
            // buildAuthorizeUrl, or the token endpoint rejects the exchange.
            append("code_verifier", codeVerifier)
            append("scope", scope)
        }
        return tokenRequest(form)
    }

    override suspend fun refresh(
        clientId: String, refreshToken: String
    ): Result<OAuthTokens> {
        val scope = "Files.ReadWrite.AppFolder offline_access"
        val form = parameters {
            append("grant_type", "refresh_token")
            append("refresh_token", refreshToken)
            append("client_id", clientId)
            append("scope", scope)
        }
        // The current refresh token is passed on as keepRefreshToken, while exchangeCode leaves it
        // null.
        return tokenRequest(form, keepRefreshToken = refreshToken)
    }

    override suspend fun revoke(accessToken: String): Result<Unit> {
        // No revocation request is made for OneDrive; always succeeds.
        return Result.Ok(Unit)
    }

    // Shared by exchangeCode and refresh, so both use the same endpoint, Json parser, clock and
    // OneDrive-tagged failure logger.
    private suspend fun tokenRequest(
        form: Parameters,
        keepRefreshToken: String? = null
    ): Result<OAuthTokens> = requestOAuthTokens(
        client, json, clock, "https://login.microsoftonline.com/consumers/oauth2/v2.0/token",
        form, keepRefreshToken, tokenRequestFailureLogger(TAG, "OneDrive"))
}
