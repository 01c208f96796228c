/*
 * Implements CloudStorage over the Google Drive API in the app's hidden appDataFolder, in the
 * shape of the OneDrive store. Drive addresses files by id, so each path is first looked up by
 * name; a file's revision is its version number. Drive has no conditional write, so a write
 * with an expected revision compares the version it looked up before writing.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.put
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException

private const val PROVIDER_NAME = "Google Drive"
private const val FILES_URL = "https://www.googleapis.com/drive/v3/files"
private const val UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files"
private const val FILE_FIELDS = "id,name,version,size"

class GoogleDriveStorage(
    private val client: HttpClient,
    private val accessTokenProvider: suspend () -> String?,
    private val json: Json = Json { ignoreUnknownKeys = true },
) : CloudStorage {
    /** A file of the app-data folder as Drive lists it. */
    private class DriveFile(val id: String, val name: String, val version: String, val size: Long)

    // Lists one file of the app-data space, which checks both the token and access to that space.
    // Reads pass retryTransient = true; upload, create, delete and rename leave it at the default
    // false.
    override suspend fun authenticate(): Result<Unit> = withToken(retryTransient = true) { token ->
        val r = client.get(FILES_URL) { appData(token); parameter("pageSize", 1) }
        if (r.status.isSuccess()) Result.Ok(Unit) else cloudError(r, PROVIDER_NAME)
    }

    // A path that the lookup does not find gives Ok(null), not an error; only the version is
    // reported.
    override suspend fun metadata(path: String): Result<CloudFileMeta?> = withToken(retryTransient = true) { token ->
        find(token, path).map { it?.let { file -> CloudFileMeta(file.version) } }
    }

    // Lists the whole folder and filters by name here, since the query only matches whole names.
    // An empty prefix keeps every file.
    override suspend fun list(prefix: String): Result<List<CloudFileEntry>> = withToken(retryTransient = true) { token ->
        query(token, null).map { files ->
            files.filter { it.name.startsWith(prefix) }.map { CloudFileEntry(it.name, it.version, it.size) }
        }
    }

    // Unlike metadata, a missing file is an error here, because there is nothing to write to
    // destPath.
    override suspend fun download(path: String, destPath: String): Result<CloudFileMeta> =
        withToken(retryTransient = true) { token ->
            val file = when (val found = find(token, path)) {
                is Result.Err -> return@withToken found
                is Result.Ok -> found.value
                    ?: return@withToken Result.Err(CloudStorageException("File not found: ${cloudFileName(path)}"))
            }
            // The body is read inside execute, where the response is still open, so the download
            // streams to the file.
            client.prepareGet("$FILES_URL/${file.id}") {
                bearerAuth(token)
                // With alt=media Drive answers with the file's content instead of its metadata.
                parameter("alt", "media")
            }.execute { r ->
                if (!r.status.isSuccess()) return@execute cloudError(r, PROVIDER_NAME)
                r.writeBodyToFile(destPath, 1_073_741_824L)
                Result.Ok(CloudFileMeta(file.version))
            }
        }

    override suspend fun upload(path: String, sourcePath: String, expectedRev: String?): Result<CloudFileMeta> =
        withToken { token ->
            val file = when (val found = find(token, path)) {
                is Result.Err -> return@withToken found
                is Result.Ok -> found.value
            }
            when {
                // A null expectedRev overwrites whatever is there. Otherwise it must equal the
                // looked-up version: expected "5" against stored "7" falls to the conflict branch.
                file != null && (expectedRev == null || expectedRev == file.version) -> writeContent(token, file.id, sourcePath)
                // A non-null expectedRev for a file that is absent is a conflict, since the caller
                // expected a file to exist.
                file == null && expectedRev == null -> createFile(token, path, sourcePath)
                else -> Result.Err(SyncConflictException())
            }
        }

    // Any existing file with this name makes create a conflict, even when its content matches.
    override suspend fun create(path: String, sourcePath: String): Result<CloudFileMeta> = withToken { token ->
        when (val found = find(token, path)) {
            is Result.Err -> found
            is Result.Ok -> if (found.value != null) Result.Err(SyncConflictException()) else createFile(token, path, sourcePath)
        }
    }

    // A file that the lookup does not find counts as deleted and gives Ok(Unit).
    override suspend fun delete(path: String): Result<Unit> = withToken { token ->
        when (val found = find(token, path)) {
            is Result.Err -> found
            is Result.Ok -> found.value?.let { okOrAbsentOr(client.delete("$FILES_URL/${it.id}") { bearerAuth(token) }, PROVIDER_NAME) }
                ?: Result.Ok(Unit)
        }
    }

    // A missing source gives Ok(Unit). Only the name is patched, so the file keeps its parent.
    override suspend fun rename(from: String, to: String): Result<Unit> = withToken { token ->
        when (val found = find(token, from)) {
            is Result.Err -> found
            is Result.Ok -> found.value?.let {
                val r = client.patch("$FILES_URL/${it.id}") {
                    bearerAuth(token)
                    contentType(ContentType.Application.Json)
                    setBody(buildJsonObject { put("name", cloudFileName(to)) }.toString())
                }
                okOrAbsentOr(r, PROVIDER_NAME)
            } ?: Result.Ok(Unit)
        }
    }

    // Creating is two steps: the metadata makes an empty file in appDataFolder, then its content
    // is written.
    private suspend fun createFile(token: String, path: String, sourcePath: String): Result<CloudFileMeta> {
        // fields=id trims the answer to the new file's id, the only thing the content write needs.
        val r = client.post(FILES_URL) {
            bearerAuth(token)
            parameter("fields", "id")
            contentType(ContentType.Application.Json)
            val metadata = buildJsonObject {
                put("name", cloudFileName(path))
                // Setting appDataFolder as the parent places the file in the hidden app space,
                // where the listings search.
                put("parents", buildJsonArray { add("appDataFolder") })
            }
            setBody(metadata.toString())
        }
        if (!r.status.isSuccess()) return cloudError(r, PROVIDER_NAME)
        val id = topLevelString(json, r.bodyAsText(), "id")
            ?: return Result.Err(CloudStorageException("Missing id in the $PROVIDER_NAME answer"))
        return writeContent(token, id, sourcePath)
    }

    private suspend fun writeContent(token: String, id: String, sourcePath: String): Result<CloudFileMeta> {
        // PATCH on the upload endpoint with uploadType=media replaces only the content, so name
        // and parent stay as they are.
        val r = client.patch("$UPLOAD_URL/$id") {
            bearerAuth(token)
            parameter("uploadType", "media")
            // Asks Drive to return the new version, which writtenMetaOrConflictOr reads as the
            // revision. That call also gets 409 as the status to treat as a conflict.
            parameter("fields", "version")
            setBody(FileUploadContent(sourcePath))
        }
        return writtenMetaOrConflictOr(r, json, PROVIDER_NAME, "version", conflictStatus = 409)
    }

    // If several files share the name, the first one Drive lists is used.
    private suspend fun find(token: String, path: String): Result<DriveFile?> =
        query(token, cloudFileName(path)).map { it.firstOrNull() }

    /** The files of the app-data folder, all pages, or only those named [name]. */
    private suspend fun query(token: String, name: String?): Result<List<DriveFile>> {
        val files = mutableListOf<DriveFile>()
        var pageToken: String? = null
        do {
            val r: HttpResponse = client.get(FILES_URL) {
                appData(token)
                // Requests only the fields that DriveFile needs, plus the token for the next page.
                parameter("fields", "nextPageToken,files($FILE_FIELDS)")
                parameter("pageSize", 1000)
                // Backslashes are escaped before quotes so that the backslashes added for quotes
                // are not doubled: O'Brien becomes 'O\'Brien'.
                val escaped = name?.replace("\\", "\\\\")?.replace("'", "\\'")
                // Without a name the query is just "trashed = false". With one it is "name = '…'
                // and trashed = false". Trashed files are left out either way.
                parameter("q", listOfNotNull(escaped?.let { "name = '$it'" }, "trashed = false").joinToString(" and "))
                // The first request carries no page token. Later requests pass the one from the
                // previous page.
                pageToken?.let { parameter("pageToken", it) }
            }
            if (!r.status.isSuccess()) return cloudError(r, PROVIDER_NAME)
            val page = json.parseToJsonElement(r.bodyAsText()) as? JsonObject
                ?: return Result.Err(CloudStorageException("Malformed $PROVIDER_NAME file list"))
            (page["files"] as? JsonArray).orEmpty().forEach { item ->
                val obj = item as? JsonObject ?: return@forEach
                // Entries without an id or name are skipped. A missing version fails the whole
                // query, because callers compare versions. A missing or non-numeric size becomes
                // 0.
                files += DriveFile(
                    obj.string("id") ?: return@forEach,
                    obj.string("name") ?: return@forEach,
                    obj.string("version") ?: return Result.Err(CloudStorageException("Missing version in file list")),
                    obj.string("size")?.toLongOrNull() ?: 0L,
                )
            }
            // The loop ends on the first page that has no nextPageToken.
            pageToken = page.string("nextPageToken")
        } while (pageToken != null)
        return Result.Ok(files)
    }

    // Every listing goes through this helper, so it authenticates and is confined to the
    // appDataFolder space.
    private fun HttpRequestBuilder.appData(token: String) {
        bearerAuth(token)
        parameter("spaces", "appDataFolder")
    }

    // content returns a JSON string unquoted and a number as its digits, so "123" and 123 read the
    // same. A non-primitive value gives null.
    private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.content

    // Applies transform only to Ok and returns an Err unchanged, so a failed lookup passes
    // straight through to the caller.
    private inline fun <T, R> Result<T>.map(transform: (T) -> R): Result<R> = when (this) {
        is Result.Ok -> Result.Ok(transform(value))
        is Result.Err -> this
    }

    // Every public operation runs through here, with this provider's name and token source passed
    // to withCloudToken.
    private suspend fun <T> withToken(
        retryTransient: Boolean = false,
        block: suspend (String) -> Result<T>,
    ): Result<T> = withCloudToken(accessTokenProvider, PROVIDER_NAME, retryTransient, block)
}
