package works.merc.keryx.app.data.cloud

import works.merc.keryx.app.core.Result

/**
 * Manages the OAuth2+PKCE flow.
 */
interface CloudAuthManager {
    /**
     * Build the authorisation URL the user visits in their browser.
     *
     * @param clientId  OAuth2 client identifier.
     * @param redirectUri  The redirect URI.
     * @param codeChallenge  The PKCE code challenge.
     * @param state  Anti-CSRF nonce; the caller must verify it on return.
     */
    fun buildAuthorizeUrl(
        clientId: String,
        redirectUri: String,
        codeChallenge: String,
        state: String,
    ): String

    /** Exchange the authorisation [code] for tokens. */
    suspend fun exchangeCode(
        clientId: String,
        code: String,
        codeVerifier: String,
        redirectUri: String,
    ): Result<OAuthTokens>

    /** Obtain new tokens with [refreshToken]. */
    suspend fun refresh(
        clientId: String,
        refreshToken: String,
    ): Result<OAuthTokens>

    /** Revoke [accessToken]. */
    suspend fun revoke(accessToken: String): Result<Unit>
}
