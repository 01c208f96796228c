/*
 * Implements CloudStorage over the Microsoft Graph API, with every item addressed inside the
 * drive's app root folder and requests sent through a ktor client. Each public method runs inside
 * withToken, which passes the token provider, the "OneDrive" label and a retry flag to
 * withCloudToken. Only the read operations ask for transient retries. Item URLs are built from
 * appRootUrl plus cloudFileName of the path. Responses become Result values either here or through
 * shared helpers such as okOrAbsentOr, writtenMetaOrConflictOr and cloudError.
 * Holds the OneDrive provider name as a constant private to this file.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Result

private const val PROVIDER_NAME = "OneDrive"

class OneDriveStorage(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : CloudStorage {
    // Succeeds when a GET of the app root with the current token passes okOrAbsentOr.
    override suspend fun authenticate(): Result<Unit> = withToken(retryTransient = true) { token ->
        val r = client.get(appRootUrl) {
            bearerAuth(token)
        }
        okOrAbsentOr(r, "OneDrive")
    }

    override suspend fun metadata(path: String): Result<CloudFileMeta?> = withToken(retryTransient = true) { token ->
        val r = client.get(itemUrl(path)) { bearerAuth(token) }
        if (!r.status.isSuccess()) {
            // A missing item is not an error here and yields Ok(null), unlike download, which
            // turns a 404 into an Err.
            if (r.status.value == 404) return@withToken Result.Ok(null)
            return@withToken mapError(r)
        }
        val body = r.bodyAsText()
        // Only the eTag is read from the body, and a response without it is an error rather than
        // an empty meta.
        val eTag = topLevelString(json, body, "eTag")
            ?: return@withToken Result.Err(CloudStorageException("Missing eTag in metadata"))
        Result.Ok(CloudFileMeta(eTag))
    }

    override suspend fun list(prefix: String): Result<List<CloudFileEntry>> =
        withToken(retryTransient = true) { token ->
            val entries = mutableListOf<CloudFileEntry>()
            // Every page URL is recorded, so a nextLink that was already followed ends the loop
            // with an error instead of paging forever.
            val visited = mutableSetOf<String>()
            // first drives both the query options and the 404-as-empty rule; it flips only after
            // the first response passes its status checks.
            var next: String? = "$appRootUrl/children"
            var first = true
            while (next != null) {
                if (!visited.add(next)) {
                    return@withToken Result.Err(CloudStorageException("Repeated nextLink in children response"))
                }
                val r = client.get(next) {
                    bearerAuth(token)
                    // Query options go on the first request only; later pages use nextLink as returned.
                    if (first) {
                        url {
                            // $select trims each item to the fields parsed below; the dollar sign
                            // is escaped so Kotlin doesn't read it as a string template.
                            encodedParameters.append("\$select", "name,eTag,size,file,folder")
                            encodedParameters.append("\$top", "$LIST_PAGE_SIZE")
                        }
                    }
                }
                // A 404 on the first page is reported as an empty listing, while a 404 on any
                // later page goes through mapError.
                if (first && r.status.value == 404) return@withToken Result.Ok(emptyList())
                if (!r.status.isSuccess()) return@withToken mapError(r)
                first = false
                val resp = json.parseToJsonElement(r.bodyAsText()) as? JsonObject
                    ?: return@withToken Result.Err(CloudStorageException("Malformed children response"))
                val value = resp["value"] as? JsonArray
                    ?: return@withToken Result.Err(CloudStorageException("Missing value in children response"))
                value.forEach { item ->
                    val obj = item as? JsonObject ?: return@forEach
                    // Only objects with a file facet and no folder facet count, and everything
                    // else is skipped silently; a matching file that lacks an eTag or size fails
                    // the whole listing.
                    if (obj["file"] == null || obj["folder"] != null) return@forEach
                    val name = obj["name"]?.jsonPrimitive?.content ?: return@forEach
                    // Prefix filtering happens on the client after each page is fetched, so an
                    // empty prefix keeps every file.
                    if (!name.startsWith(prefix)) return@forEach
                    entries += CloudFileEntry(
                        name,
                        obj["eTag"]?.jsonPrimitive?.content
                            ?: return@withToken Result.Err(CloudStorageException("Missing eTag in children entry")),
                        obj["size"]?.jsonPrimitive?.longOrNull
                            ?: return@withToken Result.Err(CloudStorageException("Missing size in children entry")),
                    )
                }
                // An absent nextLink ends the loop; otherwise the link is used verbatim as the
                // next request URL.
                next = when (val nextLink = resp["@odata.nextLink"]?.jsonPrimitive?.content) {
                    null -> null
                    else -> {
                        // A nextLink outside the Graph v1.0 base is refused, so within this loop
                        // the bearer token only goes to URLs under that base.
                        if (!nextLink.startsWith("https://graph.microsoft.com/v1.0/")) {
                            return@withToken Result.Err(
                                CloudStorageException("Unexpected nextLink host in children response")
                            )
                        }
                        nextLink
                    }
                }
            }
            Result.Ok(entries)
        }

    // Works in two steps: it reads the item metadata for the eTag and the download URL, then GETs
    // that URL without a bearer header.
    override suspend fun download(path: String, destPath: String): Result<CloudFileMeta> =
        withToken(retryTransient = true) { token ->
            val meta = client.get(itemUrl(path)) { bearerAuth(token) }
            if (meta.status.value == 404) {
                return@withToken Result.Err(CloudStorageException("File not found: ${cloudFileName(path)}"))
            }
            if (!meta.status.isSuccess()) return@withToken mapError(meta)
            val metaJson = json.parseToJsonElement(meta.bodyAsText()) as? JsonObject
                ?: return@withToken Result.Err(CloudStorageException("Malformed metadata response"))
            val eTag = metaJson["eTag"]?.jsonPrimitive?.content
                ?: return@withToken Result.Err(CloudStorageException("Missing eTag in metadata"))
            val directUrl = metaJson["@microsoft.graph.downloadUrl"]?.jsonPrimitive?.content
                ?: return@withToken Result.Err(CloudStorageException("Missing download URL in metadata"))
            var file: HttpResponse = client.get(directUrl)
            // One 3xx hop is followed by hand through Location; a second redirect is not a success
            // status, so it ends in mapError.
            if (file.status.value in 300..399) {
                val redirectUrl = file.headers["Location"]
                    ?: return@withToken Result.Err(CloudStorageException("Redirect without Location header"))
                file = client.get(redirectUrl)
            }
            if (!file.status.isSuccess()) return@withToken mapError(file)
            // Body is capped at 1 GiB.
            file.writeBodyToFile(
                destPath,
                1_073_741_824L,
            )
            // The eTag returned comes from the metadata read before the download, not from the
            // content response.
            Result.Ok(CloudFileMeta(eTag))
        }

    // Uses the false default for retryTransient, so this write doesn't ask withCloudToken for
    // transient retries.
    override suspend fun upload(path: String, sourcePath: String, expectedRev: String?): Result<CloudFileMeta> =
        withToken { token ->
            val put = client.put("${itemUrl(path)}:/content") {
                bearerAuth(token)
                if (expectedRev != null) {
                    // With If-Match the PUT only succeeds while the server's eTag still equals
                    // expectedRev; without it the content is overwritten unconditionally.
                    header("If-Match", expectedRev)
                }
                setBody(FileUploadContent(sourcePath))
            }
            // A failed If-Match precondition comes back as 412, which is passed as the status that
            // means a conflict.
            metaOrConflictOr(put, 412)
        }

    override suspend fun create(path: String, sourcePath: String): Result<CloudFileMeta> =
        withToken {
            val put = client.put("${itemUrl(path)}:/content") {
                bearerAuth(token = it)
                url {
                    // conflictBehavior=fail makes the PUT refuse a name that already exists,
                    // reported as 409, which is passed on as the conflict status.
                    encodedParameters.append("@microsoft.graph.conflictBehavior", "fail")
                }
                setBody(FileUploadContent(sourcePath))
            }
            metaOrConflictOr(put, 409)
        }

    // Shared by upload and create, which differ only in the status that signals a conflict (412
    // versus 409); the new version is read from the eTag field.
    private suspend fun metaOrConflictOr(r: HttpResponse, conflictStatus: Int): Result<CloudFileMeta> =
        writtenMetaOrConflictOr(r, json, "OneDrive", "eTag", conflictStatus)

    override suspend fun delete(path: String): Result<Unit> = withToken { token ->
        val r = client.delete(itemUrl(path)) { bearerAuth(token) }
        okOrAbsentOr(r, "OneDrive")
    }

    // Renames in place by PATCHing the item's name field, and sends only cloudFileName of the
    // target.
    override suspend fun rename(from: String, to: String): Result<Unit> = withToken { token ->
        val r = client.patch(itemUrl(from)) {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", cloudFileName(to)) }.toString())
        }
        okOrAbsentOr(r, "OneDrive")
    }

    private val appRootUrl: String
        get() = "https://graph.microsoft.com/v1.0/me/drive/special/approot"

    // For example, a path whose cloudFileName is notes.json becomes the app root URL followed by
    // ":/notes.json".
    private fun itemUrl(path: String) = "$appRootUrl:/${cloudFileName(path)}"

    // Reads pass retryTransient = true, while uploads, creates, deletes and renames keep the false
    // default.
    private suspend fun <T> withToken(
        retryTransient: Boolean = false,
        block: suspend (String) -> Result<T>,
    ): Result<T> = withCloudToken(accessTokenProvider, "OneDrive", retryTransient, block)

    private suspend fun mapError(response: HttpResponse): Result.Err = cloudError(response, "OneDrive")

    // LIST_PAGE_SIZE is sent as $top on the first children request only; later pages use whatever
    // their nextLink encodes.
    private companion object {
        // Page size requested for /children listings.
        const val LIST_PAGE_SIZE = 999
    }
}
