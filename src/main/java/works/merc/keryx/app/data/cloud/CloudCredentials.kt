package works.merc.keryx.app.data.cloud

import kotlinx.serialization.Serializable

/**
 * Authentication material for a configured cloud server.
 *
 * Polymorphic over the authentication method: [AppPasswordCredentials] or [OAuthTokens].
 */
@Serializable(with = CloudCredentialsSerializer::class)
sealed interface CloudCredentials
