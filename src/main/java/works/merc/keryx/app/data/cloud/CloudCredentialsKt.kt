package works.merc.keryx.app.data.cloud

/**
 * Adapts a credentials provider into a suspend function that returns the access token.
 *
 * For an [OAuthTokens] value the access token is returned; for any other
 * [CloudCredentials] (or none) the result is `null`.
 */
fun oauthAccessToken(
    credentialsProvider: suspend () -> CloudCredentials?,
): suspend () -> String? = {
    (credentialsProvider() as? OAuthTokens)?.accessToken
}
