/*
 * Wires the Android implementations into Koin: an OS-notification sink bound to the application
 * context, an update installer, the shared OkHttp-backed Ktor client and the cloud session
 * singles. Each cloud provider's tokens live in a keystore store with a file store as its
 * fallback, built by providerTokenStorage. The Drive provider is created from the client that
 * cloudSessionSingles passes into providerMap.
 */
package works.merc.keryx.app.di

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import org.koin.core.module.Module
import org.koin.dsl.module
import works.merc.keryx.app.core.AndroidGoogleDriveSupport
import works.merc.keryx.app.core.CloudStorageAvailability
import works.merc.keryx.app.core.CloudStorageType
import works.merc.keryx.app.data.cloud.FileTokenStorage
import works.merc.keryx.app.data.cloud.KeystoreTokenStorage
import works.merc.keryx.app.data.cloud.TokenStorage
import works.merc.keryx.app.data.cloud.fallbackTokenFileName
import works.merc.keryx.app.domain.OsNotificationSink
import works.merc.keryx.app.domain.UpdateInstaller
import works.merc.keryx.app.platform.AndroidAppContext
import works.merc.keryx.app.platform.AndroidNotificationSink
import works.merc.keryx.app.platform.androidLoginPageLauncher
import works.merc.keryx.app.platform.update.AndroidUpdateInstaller

/**
 * The platform half of the bindings. Koin
 * builds each single once, on its first lookup.
 */
val platformModule: Module = module {
    // Android OS-notification sink.
    single<OsNotificationSink> { AndroidNotificationSink(AndroidAppContext.application) }
    // Hands a downloaded update to the system installer.
    single<UpdateInstaller> { AndroidUpdateInstaller() }
    // The process-wide Ktor client, backed by OkHttp.
    single<HttpClient> { keryxHttpClient(OkHttp) }
    // Cloud sessions: Google Drive is offered only when its backend is installed and the
    // provider is available on this target.
    cloudSessionSingles(
        providerTokenStorage = ::providerTokenStorage,
        providerMap = { client, _ ->
            val backend = AndroidGoogleDriveSupport.backend
            if (backend != null && CloudStorageAvailability.googleDriveAvailable) {
                // The Drive tokens use the store namespaced by GOOGLE_DRIVE's id and its own
                // fallback file, so they stay apart from other providers' tokens.
                val driveTokenStorage = providerTokenStorage(CloudStorageType.GOOGLE_DRIVE)
                // The result has a single entry, holding the provider built from the shared client
                // and the Drive token storage.
                mapOf(CloudStorageType.GOOGLE_DRIVE to backend.provider(client, driveTokenStorage))
            } else {
                // The map is empty when the backend is not installed or Drive is unavailable, and
                // then no cloud provider is offered.
                emptyMap()
            }
        },
        loginPageLauncher = androidLoginPageLauncher,
    )
}

/**
 * Keystore-backed token storage for the given provider, namespaced by the provider's type id,
 * with a file-based fallback store.
 */
private fun providerTokenStorage(type: CloudStorageType): TokenStorage =
    KeystoreTokenStorage(
        fallback = FileTokenStorage(fileName = fallbackTokenFileName(type)),
        providerId = type.id,
    )
