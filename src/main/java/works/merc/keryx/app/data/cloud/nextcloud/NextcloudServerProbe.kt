/*
 * Checks an address in three steps: the URL must use HTTPS, /status.php must answer, and the reply
 * must be an installed server's JSON. Each step that fails returns early with its own
 * NextcloudServerProblem, so callers can tell a wrong scheme from an unreachable host or a
 * non-Nextcloud site.
 */
package works.merc.keryx.app.data.cloud.nextcloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import works.merc.keryx.app.core.NextcloudServerException
import works.merc.keryx.app.core.NextcloudServerProblem
import works.merc.keryx.app.core.Result

/**
 * Confirms that a base URL points to an installed Nextcloud server reached
 * over HTTPS.
 *
 * `/status.php` is the standard anonymous endpoint: an installed server
 * answers JSON with `"installed": true`, anything else (HTML pages, foreign
 * apps) parses to a different shape and fails the check.
 */
public class NextcloudServerProbe(
    private val client: HttpClient,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    public suspend fun probe(baseUrl: String): Result<Unit> {
        if (!isHttpsUrl(baseUrl)) {
            return Result.Err(
                NextcloudServerException(
                    problem = NextcloudServerProblem.HTTPS_REQUIRED,
                    message = "Server address must use HTTPS",
                ),
            )
        }
        // Transport failures such as DNS, TLS or timeout errors become UNREACHABLE, and the
        // exception message is kept when there is one.
        val response = try {
            client.get("$baseUrl/status.php") {
                header(HttpHeaders.UserAgent, "Keryx")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return Result.Err(
                NextcloudServerException(
                    problem = NextcloudServerProblem.UNREACHABLE,
                    message = e.message ?: "Server did not respond",
                ),
            )
        }
        // A server that answers but fails the shape check, such as one returning a 404 or an HTML
        // page, is reported as NOT_NEXTCLOUD along with its status code.
        return if (response.isInstalledNextcloud()) {
            Result.Ok(Unit)
        } else {
            Result.Err(
                NextcloudServerException(
                    problem = NextcloudServerProblem.NOT_NEXTCLOUD,
                    message = "No installed Nextcloud server answered (HTTP ${response.status.value})",
                ),
            )
        }
    }

    private suspend fun HttpResponse.isInstalledNextcloud(): Boolean {
        // Only exactly 200 passes, so a 204 or 500 response fails without its body being read.
        if (status.value != 200) return false
        val body = try {
            bodyAsText()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        // Each step yields null on a mismatch: text that is not JSON, a JSON array, a missing key,
        // or a non-boolean value such as 1.
        val installed = runCatching { json.parseToJsonElement(body) }
            .getOrNull()
            ?.let { it as? JsonObject }
            ?.get("installed")
            ?.let { it as? JsonPrimitive }
            ?.booleanOrNull
        // Comparing with true means a null from any failed step counts as not installed.
        return installed == true
    }
}
