/*
 * The Google Drive backend: Drive's app-data store, authorised by Google's on-device
 * authorization service. When that service needs the user's consent, its intent is launched
 * through AndroidAuthorizationHost and the grant is read from the result. Google hands out
 * short-lived access tokens and no refresh token, so renewing means authorising again.
 */
package works.merc.keryx.app.data.cloud

import android.app.PendingIntent
import android.content.Intent
import io.ktor.client.HttpClient
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SystemClock
import works.merc.keryx.app.domain.CloudConnectFlow
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.platform.AndroidAuthorizationHost
import java.util.concurrent.CancellationException

/** Drive access limited to the app's own hidden folder. */
const val DRIVE_APPDATA_SCOPE = "https://www.googleapis.com/auth/drive.appdata"

/** What Google's authorization service answers: a token, or a [resolution] the user must confirm. */
class GoogleAuthorizationGrant(
    val accessToken: String?,
    val expiresInSeconds: Long? = null,
    val resolution: PendingIntent? = null,
)

/** Google's on-device authorization service, as the Drive backend calls it. */
interface GoogleAuthorizationService {
    /** Asks for access to [scope]. */
    suspend fun authorize(scope: String): GoogleAuthorizationGrant

    /** The grant carried by the result of a [GoogleAuthorizationGrant.resolution]. */
    fun grantFromIntent(data: Intent): GoogleAuthorizationGrant
}

/** Builds the Google Drive [CloudProvider] over [authorization]. */
class GoogleDriveBackend(
    private val authorization: GoogleAuthorizationService,
    private val clock: Clock = SystemClock,
) {
    fun provider(client: HttpClient, tokenStorage: TokenStorage): CloudProvider = CloudProvider(
        connectFlow = object : CloudConnectFlow {
            override suspend fun connect(request: CloudConnectRequest): Result<CloudCredentials> = authorize()
        },
        tokenStorage = tokenStorage,
        storage = { credentials -> GoogleDriveStorage(client, oauthAccessToken(credentials)) },
        clock = clock,
        renew = { authorize() },
    )

    private suspend fun authorize(): Result<OAuthTokens> = try {
        var grant = authorization.authorize(DRIVE_APPDATA_SCOPE)
        grant.resolution?.let { consent ->
            grant = AndroidAuthorizationHost.launch(consent)?.let(authorization::grantFromIntent)
                ?: return Result.Err(CloudAuthException("Google Drive access was not granted"))
        }
        grant.accessToken
            ?.let { Result.Ok(OAuthTokens(it, null, grant.expiresInSeconds?.let { s -> clock.nowMillis() + s * 1_000 })) }
            ?: Result.Err(CloudAuthException("Google Drive access was not granted"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.Err(CloudAuthException(e.message ?: "Google Drive authorization failed"))
    }
}
