/*
 * Signs a user into a Nextcloud server and returns an app password that has been checked to work.
 * `connect` checks the address, asks the server to start a login, opens the browser, and repeats
 * `pollOnce` through `awaitGrant` until the deadline. Once a grant arrives, `finishLogin` checks
 * its server address and confirms it with `fetchUserId`. A grant that fails that check is revoked.
 * Every request sends the same `userAgent` header and parses JSON through one lenient `json`
 * instance.
 */
package works.merc.keryx.app.data.cloud.nextcloud

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.parameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.AppPasswordCredentials
import works.merc.keryx.app.data.cloud.CloudCredentials
import works.merc.keryx.app.domain.CloudConnectFlow
import works.merc.keryx.app.domain.CloudConnectRequest
import works.merc.keryx.app.domain.LoginPageLauncher
import works.merc.keryx.app.platform.platformOsName

/**
 * The client name Keryx reports to Nextcloud, including the platform's
 * OS name.
 */
internal fun nextcloudClientName(): String = "Keryx ($platformOsName)"

/**
 * [CloudConnectFlow] signing into a Nextcloud server with **Login Flow v2**: the app opens the
 * browser at the server's login page, the user signs in and grants access, and the server hands
 * back an app password.
 *
 * A login URL and a poll token come from `POST /index.php/login/v2`; the browser is opened on
 * the URL, then the poll endpoint the server named is polled (form-encoded token in, JSON
 * credentials out) until it answers with a grant.
 *
 * `finishLogin` confirms a grant by reading the user id with it; a grant whose user id cannot be
 * read is revoked and reported as an auth failure.
 *
 * ### Cancellation
 * Once the browser is open, every exit path closes it: failure, timeout, exception, and
 * cancellation. Cancellation itself is rethrown, not reported as a failure.
 *
 * Cancelling the calling coroutine ends the poll loop, and awaiting it throws the cancellation
 * instead of returning a result.
 */
internal class NextcloudLoginFlow(
    private val client: HttpClient,
    private val loginPageLauncher: LoginPageLauncher,
    private val userAgent: String = nextcloudClientName(),
    private val pollIntervalMs: Long = 1_000,
    private val timeoutMs: Long = 20 * 60 * 1_000,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : CloudConnectFlow {

    // Returns a result, not an exception, for every failure except cancellation. A missing or
    // invalid address fails before any request is sent, so the browser is never opened for it.
    override suspend fun connect(request: CloudConnectRequest): Result<CloudCredentials> {
        val server = request.serverUrl
            ?: return authError("No Nextcloud server address given")
        val serverUrl = when (val normalized = normalizeNextcloudUrl(server)) {
            is Result.Ok -> normalized.value
            is Result.Err -> return normalized
        }

        // Set only after `open` returns, so the `finally` closes only a page that was really
        // opened.
        var launched = false
        try {
            val login = startLogin(serverUrl)
                ?: return authError("Nextcloud did not start a sign-in")

            // From here on the browser is ours to close: failure, timeout, exception, and
            // cancellation below all funnel through the `finally`.
            loginPageLauncher.open(login.pageUrl)
            launched = true

            // With the defaults this allows 1,200,000 ms (20 minutes), which is at most about
            // 1,200 polls at 1,000 ms apart. There are fewer in practice because each request's
            // own time also counts against the deadline.
            val grant = withTimeoutOrNull(timeoutMs) { awaitGrant(login) }
                ?: return authError("Nextcloud sign-in timed out")

            // The browser is still open while the grant is checked. It is closed afterwards in the
            // `finally`.
            return finishLogin(grant)
        } catch (cancelled: CancellationException) {
            // Rethrown before the general `Throwable` branch so that cancellation is not turned
            // into an auth error.
            throw cancelled
        } catch (throwable: Throwable) {
            return authError(throwable.message ?: "Nextcloud sign-in failed")
        } finally {
            if (launched) loginPageLauncher.close()
        }
    }

    /** Starts a login and reads the endpoints out of the answer. */
    private suspend fun startLogin(serverUrl: String): PendingLogin? {
        // The URL is fixed to this server's login start path. The endpoints used later come from
        // the answer to this request.
        val response = client.request("$serverUrl/index.php/login/v2") {
            method = HttpMethod.Post
            header("User-Agent", userAgent)
        }
        // Any status other than 200, including redirects and other 2xx codes, means no login was
        // started.
        if (response.status.value != 200) return null

        val answer = parseObject(response.bodyAsText()) ?: return null
        val poll = answer["poll"] as? JsonObject ?: return null
        val pageUrl = answer.string("login") ?: return null
        val pollEndpoint = poll.string("endpoint") ?: return null
        val pollToken = poll.string("token") ?: return null

        // An answer counts only if it has all three strings. For example,
        // `{"login":"…","poll":{"endpoint":"…"}}` with no token gives null.
        val login = PendingLogin(pageUrl, pollEndpoint, pollToken)
        // Only https login pages and poll endpoints are accepted.
        return login.takeIf { isHttpsUrl(it.pageUrl) && isHttpsUrl(it.pollEndpoint) }
    }

    /** Polls until the browser flow grants access, or until this coroutine is cancelled. */
    private suspend fun awaitGrant(login: PendingLogin): Grant {
        while (true) {
            pollOnce(login)?.let { return it }
            // The delay comes after the first poll, so a grant that is already waiting is picked
            // up at once.
            delay(pollIntervalMs)
        }
    }

    /**
     * One poll. Any answer other than 200 and a transport failure both read as "not yet":
     * the deadline, not the first hiccup, is what ends a sign-in.
     */
    private suspend fun pollOnce(login: PendingLogin): Grant? {
        // A failed request does not end the loop. Only the caller's timeout or cancellation stops
        // the polling.
        val response = try {
            client.submitForm(
                url = login.pollEndpoint,
                formParameters = parameters { append("token", login.pollToken) },
                block = { header("User-Agent", userAgent) },
            )
        } catch (cancelled: CancellationException) {
            // Rethrown so that the timeout in `connect` and a caller's cancellation can stop a
            // request that is still in flight.
            throw cancelled
        } catch (_: Throwable) {
            return null
        }
        // The server keeps answering with a status other than 200 until the user approves, so this
        // is the usual path while waiting.
        if (response.status.value != 200) return null

        val granted = parseObject(response.bodyAsText()) ?: return null
        // If any one of the three fields is missing or is not a string, the whole answer counts as
        // "not yet" and polling goes on.
        return Grant(
            server = granted.string("server") ?: return null,
            loginName = granted.string("loginName") ?: return null,
            appPassword = granted.string("appPassword") ?: return null,
        )
    }

    /** Confirms a grant by reading the user id with it, and revokes a grant that fails to. */
    private suspend fun finishLogin(grant: Grant): Result<CloudCredentials> {
        // The URL comes back from the approving flow, but round-tripping it through validation is
        // free and keeps every later request away from a malformed server string.
        val serverUrl = when (val normalized = normalizeNextcloudUrl(grant.server)) {
            is Result.Ok -> normalized.value
            is Result.Err -> return authError("Nextcloud granted access for an unusable server address")
        }
        // `userId` starts as the login name. It is replaced by the user id read from the server
        // when that read succeeds.
        val credentials = AppPasswordCredentials(
            serverUrl = serverUrl,
            userId = grant.loginName,
            loginName = grant.loginName,
            appPassword = grant.appPassword,
        )
        // Failures other than cancellation become null, so they take the same revoke-and-report
        // path as a missing id.
        val userId = try {
            fetchUserId(credentials)
        } catch (cancelled: CancellationException) {
            // The grant is revoked before the cancellation goes on, so a cancelled sign-in does
            // not leave a working app password on the server.
            revokeBestEffort(credentials)
            throw cancelled
        } catch (failure: Throwable) {
            null
        }
        if (userId != null) {
            return Result.Ok(credentials.copy(userId = userId))
        }
        revokeBestEffort(credentials)
        return authError("Could not read the Nextcloud user id")
    }

    /** Revokes the app password, even while cancelled, giving up after ten seconds. */
    private suspend fun revokeBestEffort(credentials: AppPasswordCredentials) {
        // `NonCancellable` lets the revoke run even when it was called from a cancelled coroutine.
        withContext(NonCancellable) {
            // Errors thrown by the revoke call itself are not caught here.
            withTimeoutOrNull(10_000) {
                revokeNextcloudAppPassword(client, credentials, userAgent)
            }
        }
    }

    /** Reads the user id of the signed-in account, or null when the answer has none. */
    private suspend fun fetchUserId(credentials: AppPasswordCredentials): String? {
        // Asks the OCS API for the current user, using the freshly granted login name and app
        // password.
        val response = client.get("${credentials.serverUrl}/ocs/v1.php/cloud/user?format=json") {
            ocsAuth(credentials.loginName, credentials.appPassword, userAgent)
        }
        if (response.status.value != 200) return null

        // Expects a shape like `{"ocs":{"data":{"id":"…"}}}`. Any other shape gives null.
        val ocs = parseObject(response.bodyAsText())?.get("ocs") as? JsonObject ?: return null
        val data = ocs["data"] as? JsonObject ?: return null
        // An empty or blank id is treated as having no id, so the grant is revoked.
        return data.string("id")?.takeIf { it.isNotBlank() }
    }

    // Returns null for malformed JSON and for valid JSON that is not an object, such as an array.
    private fun parseObject(text: String): JsonObject? =
        runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()

    // Accepts only JSON strings. For example, `{"id":42}` and `{"id":null}` both give null.
    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    // Wraps the message in a `CloudAuthException` inside `Result.Err`. Every failure this class
    // reports goes through here.
    private fun authError(message: String) = Result.Err(CloudAuthException(message))

    /** What a login hands back before it is proven. */
    private class PendingLogin(
        val pageUrl: String,
        val pollEndpoint: String,
        val pollToken: String,
    )

    /** The credentials a successful poll hands back, before they are proven to work. */
    private class Grant(
        val server: String,
        val loginName: String,
        // Masked in toString.
        val appPassword: String,
    ) {
        // Keeps the app password out of logs and debug output.
        override fun toString(): String = "Grant(server=$server, loginName=$loginName, appPassword=***)"
    }
}
