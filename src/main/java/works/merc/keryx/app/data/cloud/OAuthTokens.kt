/*
 * Serializable OAuth tokens, the CloudCredentials variant chosen on decoding when the appPassword
 * key is absent.
 */
package works.merc.keryx.app.data.cloud

import kotlinx.serialization.Serializable

/** Renew a token this long before the provider's stated expiry. */
private const val EXPIRY_MARGIN_MILLIS = 60_000L

/**
 * OAuth tokens for a cloud provider. [expiresAtMillis] is when [accessToken] stops working, in
 * epoch milliseconds, or null when the provider did not say. [toString] masks both tokens.
 */
@Serializable
data class OAuthTokens(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresAtMillis: Long? = null,
) : CloudCredentials {
    /** True once the access token is expired or about to expire at [nowMillis]. */
    fun isExpired(nowMillis: Long): Boolean =
        expiresAtMillis != null && nowMillis >= expiresAtMillis - EXPIRY_MARGIN_MILLIS

    override fun toString() = "OAuthTokens(accessToken=***, refreshToken=***, expiresAtMillis=$expiresAtMillis)"
}
