/*
 * Connects an OAuth provider with the authorization code flow and PKCE: the browser goes to the
 * provider's authorize page, the redirect brings the code back through the transport, and the
 * code is traded, with the verifier, for tokens.
 */
package works.merc.keryx.app.domain

import kotlin.uuid.Uuid
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudAuthManager
import works.merc.keryx.app.data.cloud.CloudCredentials
import works.merc.keryx.app.data.cloud.Pkce

/** [CloudConnectFlow] for a provider signed in through [auth] as the public client [clientId]. */
class OAuthConnectFlow(
    private val auth: CloudAuthManager,
    private val clientId: String,
    private val transport: OAuthRedirectTransport,
    private val launcher: AuthorizationLauncher = DefaultAuthorizationLauncher,
    private val timeoutMillis: Long = 10 * 60 * 1_000,
) : CloudConnectFlow {
    override suspend fun connect(request: CloudConnectRequest): Result<CloudCredentials> {
        val verifier = Pkce.generateVerifier()
        val state = Uuid.random().toString()
        var redirectUri = ""
        val callback = transport.capture(state, timeoutMillis) { uri ->
            redirectUri = uri
            launcher.launch(auth.buildAuthorizeUrl(clientId, uri, Pkce.challengeS256(verifier), state), uri)
        } ?: return Result.Err(CloudAuthException("Sign-in timed out"))
        val code = callback.code ?: return Result.Err(CloudAuthException(callback.error ?: "Sign-in was refused"))
        return auth.exchangeCode(clientId, code, verifier, redirectUri)
    }
}
