/*
 * Adds Nextcloud OCS headers and app-password auth to requests, and uses them to revoke an app
 * password on its server. revokeNextcloudAppPassword checks the credential type and HTTPS scheme,
 * then sends the DELETE through ocsAuth. Every result comes back as a Result, and only
 * cancellation is thrown.
 */
package works.merc.keryx.app.data.cloud.nextcloud

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.basicAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.AppPasswordCredentials
import works.merc.keryx.app.data.cloud.CloudCredentials

/** Adds the mandatory OCS headers plus HTTP basic app-password auth. */
public fun HttpRequestBuilder.ocsAuth(
    loginName: String,
    appPassword: String,
    userAgent: String,
) {
    basicAuth(loginName, appPassword)
    // The OCS-APIREQUEST header marks the call as an API request, and the Accept header asks for a
    // JSON reply.
    header("OCS-APIREQUEST", "true")
    header(HttpHeaders.Accept, ContentType.Application.Json.toString())
    header(HttpHeaders.UserAgent, userAgent)
}

/**
 * Revoke the Nextcloud app password currently stored in [credentials]
 * by calling `DELETE /ocs/v2.php/core/apppassword` on its server.
 */
public suspend fun revokeNextcloudAppPassword(
    client: HttpClient,
    credentials: CloudCredentials,
    userAgent: String,
): Result<Unit> {
    // Only app-password credentials carry a login name and app password, so any other credential
    // type fails as an auth error before any network call.
    val app = credentials as? AppPasswordCredentials
        ?: return Result.Err(CloudAuthException("Not Nextcloud credentials"))
    // Refusing non-HTTPS servers here means the basic-auth password is never sent over plain HTTP.
    if (!isHttpsUrl(app.serverUrl)) {
        return Result.Err(CloudAuthException("Nextcloud server is not HTTPS"))
    }
    return try {
        val response = client.delete("${app.serverUrl}/ocs/v2.php/core/apppassword") {
            ocsAuth(app.loginName, app.appPassword, userAgent)
        }
        if (response.status.isSuccess()) {
            Result.Ok(Unit)
        } else {
            Result.Err(CloudStorageException("Nextcloud app password revoke failed (HTTP ${response.status.value})"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.Err(CloudStorageException(e.message ?: "Nextcloud app password revoke failed"))
    }
}
