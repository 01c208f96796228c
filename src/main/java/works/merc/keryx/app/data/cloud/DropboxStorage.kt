/*
 * Implements CloudStorage over Dropbox's HTTP API inside the app folder, in the shape of the
 * OneDrive store: every call runs through withToken, reads ask for transient retries, and
 * responses become Result values through the shared helpers. Metadata calls go to the RPC host
 * with a JSON body; transfers go to the content host with the argument in the Dropbox-API-Arg
 * header. Dropbox reports a missing path or a conflict as 409 with an error summary.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Result

/** Provider name of the Dropbox backend. */
private const val PROVIDER_NAME = "Dropbox"

/**
 * Dropbox's error tag for an account without enough free space.
 */
private const val INSUFFICIENT_SPACE = "insufficient_space"

private const val API_URL = "https://api.dropboxapi.com/2/files"
private const val CONTENT_URL = "https://content.dropboxapi.com/2/files"

class DropboxStorage(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : CloudStorage {
    override suspend fun authenticate(): Result<Unit> = withToken(retryTransient = true) { token ->
        val r = rpc(token, "list_folder", buildJsonObject { put("path", ""); put("limit", 1) })
        if (r.status.isSuccess()) Result.Ok(Unit) else cloudError(r, PROVIDER_NAME)
    }

    override suspend fun metadata(path: String): Result<CloudFileMeta?> = withToken(retryTransient = true) { token ->
        val r = rpc(token, "get_metadata", pathArg(path))
        when {
            r.isNotFound() -> Result.Ok(null)
            !r.status.isSuccess() -> cloudError(r, PROVIDER_NAME)
            else -> revOf(r.bodyAsText())
        }
    }

    override suspend fun list(prefix: String): Result<List<CloudFileEntry>> = withToken(retryTransient = true) { token ->
        val entries = mutableListOf<CloudFileEntry>()
        var r = rpc(token, "list_folder", buildJsonObject { put("path", "") })
        while (true) {
            if (!r.status.isSuccess()) return@withToken cloudError(r, PROVIDER_NAME)
            val page = json.parseToJsonElement(r.bodyAsText()) as? JsonObject
                ?: return@withToken Result.Err(CloudStorageException("Malformed list_folder answer"))
            (page["entries"] as? JsonArray).orEmpty().forEach { item ->
                val obj = item as? JsonObject ?: return@forEach
                if (obj.string(".tag") != "file") return@forEach
                val name = obj.string("name") ?: return@forEach
                if (!name.startsWith(prefix)) return@forEach
                entries += CloudFileEntry(
                    name,
                    obj.string("rev") ?: return@withToken Result.Err(CloudStorageException("Missing rev in list entry")),
                    obj["size"]?.jsonPrimitive?.longOrNull
                        ?: return@withToken Result.Err(CloudStorageException("Missing size in list entry")),
                )
            }
            if (page["has_more"]?.jsonPrimitive?.booleanOrNull != true) break
            val cursor = page.string("cursor")
                ?: return@withToken Result.Err(CloudStorageException("Missing cursor in list_folder answer"))
            r = rpc(token, "list_folder/continue", buildJsonObject { put("cursor", cursor) })
        }
        Result.Ok(entries)
    }

    override suspend fun download(path: String, destPath: String): Result<CloudFileMeta> =
        withToken(retryTransient = true) { token ->
            client.preparePost("$CONTENT_URL/download") {
                bearerAuth(token)
                header("Dropbox-API-Arg", pathArg(path).toString())
            }.execute { r ->
                if (r.isNotFound()) {
                    return@execute Result.Err(CloudStorageException("File not found: ${cloudFileName(path)}"))
                }
                if (!r.status.isSuccess()) return@execute cloudError(r, PROVIDER_NAME)
                val meta = revOf(r.headers["Dropbox-API-Result"].orEmpty())
                if (meta is Result.Ok) r.writeBodyToFile(destPath, 1_073_741_824L)
                meta
            }
        }

    // Without expectedRev the file is overwritten; with it Dropbox writes only over that revision.
    override suspend fun upload(path: String, sourcePath: String, expectedRev: String?): Result<CloudFileMeta> =
        withToken { token ->
            val mode: JsonElement = expectedRev?.let { rev -> buildJsonObject { put(".tag", "update"); put("update", rev) } }
                ?: JsonPrimitive("overwrite")
            written(put(token, path, sourcePath, mode))
        }

    // Mode add without autorename refuses an existing name with a 409 conflict.
    override suspend fun create(path: String, sourcePath: String): Result<CloudFileMeta> =
        withToken { token -> written(put(token, path, sourcePath, JsonPrimitive("add"))) }

    override suspend fun delete(path: String): Result<Unit> = withToken { token ->
        okOrNotFoundOr(rpc(token, "delete_v2", pathArg(path)))
    }

    override suspend fun rename(from: String, to: String): Result<Unit> = withToken { token ->
        val arg = buildJsonObject {
            put("from_path", "/${cloudFileName(from)}")
            put("to_path", "/${cloudFileName(to)}")
            put("autorename", false)
        }
        okOrNotFoundOr(rpc(token, "move_v2", arg))
    }

    private suspend fun rpc(token: String, endpoint: String, arg: JsonObject): HttpResponse =
        client.post("$API_URL/$endpoint") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(arg.toString())
        }

    private suspend fun put(token: String, path: String, sourcePath: String, mode: JsonElement): HttpResponse =
        client.post("$CONTENT_URL/upload") {
            bearerAuth(token)
            val arg = buildJsonObject {
                put("path", "/${cloudFileName(path)}")
                put("mode", mode)
                put("autorename", false)
                put("mute", true)
            }
            header("Dropbox-API-Arg", arg.toString())
            setBody(FileUploadContent(sourcePath))
        }

    // A full account is reported apart from a conflict, though both come as 409.
    private suspend fun written(r: HttpResponse): Result<CloudFileMeta> =
        if (r.status.value == 409 && INSUFFICIENT_SPACE in r.bodyAsText()) {
            Result.Err(CloudStorageException("$PROVIDER_NAME storage is full"))
        } else {
            writtenMetaOrConflictOr(r, json, PROVIDER_NAME, "rev", 409)
        }

    private suspend fun okOrNotFoundOr(r: HttpResponse): Result<Unit> =
        if (r.status.isSuccess() || r.isNotFound()) Result.Ok(Unit) else cloudError(r, PROVIDER_NAME)

    private suspend fun HttpResponse.isNotFound(): Boolean = status.value == 409 && "not_found" in bodyAsText()

    private fun revOf(metadata: String): Result<CloudFileMeta> = topLevelString(json, metadata, "rev")
        ?.let { Result.Ok(CloudFileMeta(it)) }
        ?: Result.Err(CloudStorageException("Missing rev in $PROVIDER_NAME metadata"))

    private fun pathArg(path: String) = buildJsonObject { put("path", "/${cloudFileName(path)}") }

    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private suspend fun <T> withToken(
        retryTransient: Boolean = false,
        block: suspend (String) -> Result<T>,
    ): Result<T> = withCloudToken(accessTokenProvider, PROVIDER_NAME, retryTransient, block)
}
