/*
 * Wires the cloud side: the shared Ktor client, the providers (Nextcloud, OneDrive, Dropbox, plus
 * whatever the platform adds, such as Google Drive), the session over them, the Nextcloud server
 * probe and the sign-in flows. OneDrive and Dropbox sign in as public OAuth clients with PKCE,
 * their redirect reaching the app at keryx://oauth2/callback.
 */
package works.merc.keryx.app.di

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.plugins.HttpTimeout
import org.koin.core.module.Module
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudAuthManager
import works.merc.keryx.app.data.cloud.CloudProvider
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.cloud.DropboxAuthManager
import works.merc.keryx.app.data.cloud.DropboxStorage
import works.merc.keryx.app.data.cloud.OAuthTokens
import works.merc.keryx.app.data.cloud.OneDriveAuthManager
import works.merc.keryx.app.data.cloud.OneDriveStorage
import works.merc.keryx.app.data.cloud.TokenStorage
import works.merc.keryx.app.data.cloud.nextcloud.NextcloudLoginFlow
import works.merc.keryx.app.data.cloud.nextcloud.NextcloudServerProbe
import works.merc.keryx.app.data.cloud.nextcloud.NextcloudStorage
import works.merc.keryx.app.data.cloud.nextcloud.nextcloudClientName
import works.merc.keryx.app.data.cloud.nextcloud.revokeNextcloudAppPassword
import works.merc.keryx.app.data.cloud.oauthAccessToken
import works.merc.keryx.app.domain.CloudConnectFlow
import works.merc.keryx.app.domain.CloudSession
import works.merc.keryx.app.domain.CustomUriRedirectTransport
import works.merc.keryx.app.domain.LoginPageLauncher
import works.merc.keryx.app.domain.OAuthConnectFlow
import works.merc.keryx.app.domain.OAuthRedirects

/** The app's OAuth client registrations (public clients: no secret). */
private const val ONEDRIVE_CLIENT_ID = "keryx-onedrive"
private const val DROPBOX_CLIENT_ID = "keryx-dropbox"

/**
 * The process-wide Ktor client over [engine]. HttpTimeout is installed so that requests can set
 * their own timeouts; by default a silent server is given up on after a minute.
 */
fun keryxHttpClient(engine: HttpClientEngineFactory<*>): HttpClient = HttpClient(engine) {
    install(HttpTimeout) {
        connectTimeoutMillis = 30_000
        socketTimeoutMillis = 60_000
    }
}

/**
 * Binds [CloudSession] over the built-in providers plus those [providerMap] adds, the
 * [NextcloudServerProbe], and each provider's sign-in flow as a `Map<CloudStorageType,
 * CloudConnectFlow>`. [providerTokenStorage] gives each provider its token store;
 * [loginPageLauncher] opens Nextcloud's login page.
 */
fun Module.cloudSessionSingles(
    providerTokenStorage: (CloudStorageType) -> TokenStorage,
    providerMap: (HttpClient, Clock) -> Map<CloudStorageType, CloudProvider>,
    loginPageLauncher: LoginPageLauncher,
) {
    single { NextcloudServerProbe(get()) }
    single {
        val client = get<HttpClient>()
        val clock = get<Clock>()
        val transport = CustomUriRedirectTransport(OAuthRedirects.callbacks)
        fun oauth(
            type: CloudStorageType,
            auth: CloudAuthManager,
            clientId: String,
            storage: (suspend () -> String?) -> CloudStorage,
        ) = CloudProvider(
            connectFlow = OAuthConnectFlow(auth, clientId, transport),
            tokenStorage = providerTokenStorage(type),
            storage = { credentials -> storage(oauthAccessToken(credentials)) },
            clock = clock,
            renew = { tokens: OAuthTokens ->
                tokens.refreshToken?.let { auth.refresh(clientId, it) }
                    ?: Result.Err(CloudAuthException("No refresh token; sign in again"))
            },
            revoke = { credentials -> (credentials as? OAuthTokens)?.let { auth.revoke(it.accessToken) } },
        )
        val builtIn = mapOf(
            CloudStorageType.NEXTCLOUD to CloudProvider(
                connectFlow = NextcloudLoginFlow(client, loginPageLauncher),
                tokenStorage = providerTokenStorage(CloudStorageType.NEXTCLOUD),
                storage = { credentials -> NextcloudStorage(client, credentials) },
                clock = clock,
                revoke = { credentials -> revokeNextcloudAppPassword(client, credentials, nextcloudClientName()) },
            ),
            CloudStorageType.ONEDRIVE to oauth(
                CloudStorageType.ONEDRIVE, OneDriveAuthManager(client, clock = clock), ONEDRIVE_CLIENT_ID,
            ) { token -> OneDriveStorage(client, token) },
            CloudStorageType.DROPBOX to oauth(
                CloudStorageType.DROPBOX, DropboxAuthManager(client, clock = clock), DROPBOX_CLIENT_ID,
            ) { token -> DropboxStorage(client, token) },
        )
        CloudSession(builtIn + providerMap(client, clock), get(), clock)
    }
    single<Map<CloudStorageType, CloudConnectFlow>> { get<CloudSession>().connectFlows }
}
