/*
 * HTTP helpers the cloud stores share: running a request with the current credential, turning
 * responses into Result values (errors, absent objects, written revisions, conflicts), the
 * OAuth token request and authorize URL, and the upload body read from a local file.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.content.OutgoingContent
import io.ktor.http.isSuccess
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.ByteReadChannel
import java.io.File
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.KeryxException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException
import java.util.concurrent.CancellationException

/** Attempts a read makes when the connection fails on the way. */
private const val TRANSIENT_ATTEMPTS = 3

private const val TRANSIENT_RETRY_DELAY_MS = 500L

/**
 * The error for a failed [response]: 401 and 403 mean the provider refused the credentials, so
 * the user has to sign in again; any other status is a storage failure.
 */
fun cloudError(response: HttpResponse, serviceName: String): Result.Err {
    val status = response.status.value
    return if (status == 401 || status == 403) {
        Result.Err(CloudAuthException("$serviceName refused the credentials (HTTP $status)"))
    } else {
        Result.Err(CloudStorageException("$serviceName request failed (HTTP $status)"))
    }
}

/** Ok for a success and for 404, where the object is already absent; otherwise [cloudError]. */
fun okOrAbsentOr(response: HttpResponse, serviceName: String): Result<Unit> =
    if (response.status.isSuccess() || response.status.value == 404) Result.Ok(Unit) else cloudError(response, serviceName)

/**
 * The revision of a written object, read from the JSON field [revField] of the answer;
 * [conflictStatus] means the write was refused because the remote object changed or exists.
 */
suspend fun writtenMetaOrConflictOr(
    response: HttpResponse,
    json: Json,
    serviceName: String,
    revField: String = "eTag",
    conflictStatus: Int,
): Result<CloudFileMeta> = when {
    response.status.value == conflictStatus -> Result.Err(SyncConflictException())
    !response.status.isSuccess() -> cloudError(response, serviceName)
    else -> topLevelString(json, response.bodyAsText(), revField)?.let { Result.Ok(CloudFileMeta(it)) }
        ?: Result.Err(CloudStorageException("Missing $revField in the $serviceName answer"))
}

/** Like [writtenMetaOrConflictOr], with the revision in the first present header of [names]. */
fun HttpResponse.headerRevOrConflictOr(
    serviceName: String,
    names: List<String>,
    conflictStatuses: Set<Int>,
): Result<CloudFileMeta> = when {
    status.value in conflictStatuses -> Result.Err(SyncConflictException())
    !status.isSuccess() -> cloudError(this, serviceName)
    else -> names.firstNotNullOfOrNull { headers[it] }?.let { Result.Ok(CloudFileMeta(it)) }
        ?: Result.Err(CloudStorageException("Missing revision header in the $serviceName answer"))
}

/** [withCloudCredential] for stores that only need an access token. */
suspend fun <T> withCloudToken(
    tokenProvider: suspend () -> String?,
    serviceName: String,
    retryTransient: Boolean,
    block: suspend (String) -> Result<T>,
): Result<T> = withCloudCredential(tokenProvider, serviceName, retryTransient, block)

/**
 * Runs [block] with the current credential. No credential means not signed in. A thrown
 * [KeryxException] (such as a refused token renewal) becomes its Err; a failed connection is a
 * storage error, retried a few times first when [retryTransient] is set (reads only, since a
 * write may have landed).
 */
suspend fun <C : Any, T> withCloudCredential(
    credentialsProvider: suspend () -> C?,
    serviceName: String,
    retryTransient: Boolean,
    block: suspend (C) -> Result<T>,
): Result<T> {
    var attempt = 1
    while (true) {
        try {
            val credential = credentialsProvider()
                ?: return Result.Err(CloudAuthException("Not signed in to $serviceName"))
            return block(credential)
        } catch (e: CancellationException) {
            throw e
        } catch (e: KeryxException) {
            return Result.Err(e)
        } catch (e: IOException) {
            if (!retryTransient || attempt >= TRANSIENT_ATTEMPTS) {
                return Result.Err(CloudStorageException(e.message ?: "$serviceName did not answer"))
            }
            delay(TRANSIENT_RETRY_DELAY_MS * attempt++)
        } catch (e: Exception) {
            return Result.Err(CloudStorageException(e.message ?: "$serviceName request failed"))
        }
    }
}

/** Logs a refused token request; returns the logger [requestOAuthTokens] calls with the detail. */
fun tokenRequestFailureLogger(tag: String, providerName: String): (String) -> Unit =
    { detail -> Log.warn(tag, "$providerName token request failed: $detail") }

/**
 * Posts [form] to [tokenUrl] and reads the OAuth tokens from the answer. A provider that sends no
 * new refresh token keeps [keepRefreshToken]. A 400 or 401 answer means the grant is no longer
 * accepted.
 */
suspend fun requestOAuthTokens(
    client: HttpClient,
    json: Json,
    clock: Clock,
    tokenUrl: String,
    form: Parameters,
    keepRefreshToken: String?,
    logger: (String) -> Unit,
): Result<OAuthTokens> {
    val response = try {
        client.submitForm(tokenUrl, form)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger(e.message ?: e::class.simpleName.orEmpty())
        return Result.Err(CloudStorageException(e.message ?: "Token request failed"))
    }
    val body = response.bodyAsText()
    if (!response.status.isSuccess()) {
        logger("HTTP ${response.status.value} ${topLevelString(json, body, "error").orEmpty()}")
        return if (response.status.value in 400..401) {
            Result.Err(CloudAuthException("Sign-in was refused"))
        } else {
            Result.Err(CloudStorageException("Token request failed (HTTP ${response.status.value})"))
        }
    }
    val accessToken = topLevelString(json, body, "access_token")
        ?: return Result.Err(CloudStorageException("Missing access_token in the token answer"))
    val expiresIn = (runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject)
        ?.get("expires_in")?.let { it as? JsonPrimitive }?.longOrNull
    return Result.Ok(
        OAuthTokens(
            accessToken = accessToken,
            refreshToken = topLevelString(json, body, "refresh_token") ?: keepRefreshToken,
            expiresAtMillis = expiresIn?.let { clock.nowMillis() + it * 1_000 },
        ),
    )
}

/** The authorize URL of an authorization-code request with a PKCE S256 challenge. */
fun buildPkceAuthorizeUrl(
    endpoint: String,
    clientId: String,
    redirectUri: String,
    codeChallenge: String,
    state: String,
    scope: String,
): String = URLBuilder(endpoint).apply {
    parameters.append("client_id", clientId)
    parameters.append("response_type", "code")
    parameters.append("redirect_uri", redirectUri)
    parameters.append("scope", scope)
    parameters.append("state", state)
    parameters.append("code_challenge", codeChallenge)
    parameters.append("code_challenge_method", "S256")
}.buildString()

/** The string value of [key] in the JSON object [body], or null when it is absent or not a string. */
fun topLevelString(json: Json, body: String, key: String): String? =
    (runCatching { json.parseToJsonElement(body) }.getOrNull() as? JsonObject)
        ?.get(key)?.let { it as? JsonPrimitive }?.takeIf { it.isString }?.content

/** The bare file name of a store path: `/keryx-sync.json` gives `keryx-sync.json`. */
fun cloudFileName(path: String): String = path.substringAfterLast('/')

/** An upload body streamed from the local file [sourcePath]. */
class FileUploadContent(private val sourcePath: String) : OutgoingContent.ReadChannelContent() {
    override val contentType: ContentType = ContentType.Application.OctetStream
    override val contentLength: Long get() = File(sourcePath).length()
    override fun readFrom(): ByteReadChannel = File(sourcePath).readChannel()
}
