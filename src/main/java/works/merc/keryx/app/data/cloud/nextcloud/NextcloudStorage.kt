/*
 * Maps each CloudStorage operation onto Nextcloud WebDAV requests against the user's files tree,
 * under a fixed Keryx folder. Every public operation runs through withCredentials, which gets
 * app-password credentials, refuses servers that are not HTTPS, and then runs the request block.
 * The URL helpers build paths from userRootUrl to folderUrl to fileUrl. Responses become Result
 * values through shared helpers that decide conflicts and errors. The read operations
 * (authenticate, download, metadata, list) ask for transient retries. The write operations keep
 * the default, which is no retry.
 */
package works.merc.keryx.app.data.cloud.nextcloud

import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.parser.Parser
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.basicAuth
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.request.put
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.TextContent
import io.ktor.http.decodeURLPart
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import works.merc.keryx.app.core.CloudAuthException
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.data.cloud.AppPasswordCredentials
import works.merc.keryx.app.data.cloud.CloudCredentials
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudFileMeta
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.cloud.FileUploadContent
import works.merc.keryx.app.data.cloud.cloudError
import works.merc.keryx.app.data.cloud.cloudFileName
import works.merc.keryx.app.data.cloud.headerRevOrConflictOr
import works.merc.keryx.app.data.cloud.okOrAbsentOr
import works.merc.keryx.app.data.cloud.withCloudCredential
import works.merc.keryx.app.data.cloud.writeBodyToFile

// Name of the sync folder on the Nextcloud server.
const val NEXTCLOUD_SYNC_FOLDER: String = "Keryx"

private const val PROPFIND_ETAG_BODY =
    "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/></d:prop></d:propfind>"

private const val PROPFIND_LIST_BODY =
    "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:getetag/><d:getcontentlength/><d:resourcetype/></d:prop></d:propfind>"

private const val PROVIDER_NAME = "Nextcloud"

internal val PROPFIND = HttpMethod("PROPFIND")

internal val MKCOL = HttpMethod("MKCOL")

internal val MOVE = HttpMethod("MOVE")

// Response headers read for the new revision after a WebDAV write.
internal val WRITE_REV_HEADERS: List<String> = listOf("OC-ETag", "ETag")

// Matched against a ``<d:status>`` line; group 1 is taken as the status code.
private val STATUS_LINE: Regex = Regex("""HTTP/\d+(?:\.\d+)?\s+(\d{3})""")

/**
 * First non-blank ``<d:getetag>`` value in a PropFind response, trimmed, or null if there is none.
 */
fun propfindEtag(body: String): String? {
    val tag: Element? =
        Ksoup.parse(body, parser = Parser.xmlParser()).getAllElements().firstOrNull {
            hasLocalName(it, "getetag") && it.text().isNotBlank()
        }
    return tag?.text()?.trim()
}

/**
 * Parse a Depth:1 listing into the files whose decoded name starts with [prefix]. The folder's own
 * row and collections are not listed.
 *
 * A non-success per-item ``<d:status>`` fails the listing for the folder itself or for a matching
 * file; other failing entries are skipped. A matching file without an ETag or size is an error.
 */
fun propfindListing(body: String, prefix: String, folderPath: String): Result<List<CloudFileEntry>> {
    val doc = Ksoup.parse(body, parser = Parser.xmlParser())
    // The requested folder's path, compared against each decoded href to recognize the folder's own row.
    val folderName: String? = normalizedHrefPath(folderPath)
    val entries: MutableList<CloudFileEntry> = mutableListOf()
    for (resp in doc.getAllElements().filter { hasLocalName(it, "response") }) {
        val children: List<Element> = resp.children()
        val hrefEl: Element? = children.firstOrNull { hasLocalName(it, "href") }
        if (hrefEl == null) continue
        val href: String = hrefEl.text().trim()
        val isFolder: Boolean = normalizedHrefPath(href) == folderName
        val rawLeaf: String = href.substringBefore('?').trimEnd('/').substringAfterLast('/')
        val name: String = rawLeaf.decodeURLPart()
        // Only non-empty names with the requested prefix, other than the folder itself, are listed.
        val isCandidate: Boolean = !isFolder && name.isNotEmpty() && name.startsWith(prefix)
        val status: Element? = children.firstOrNull { hasLocalName(it, "status") }
        if (status != null && !isSuccessStatus(status)) {
            if (isFolder) {
                return Result.Err(
                    CloudStorageException("Listing reported ${status.text().trim()} for the folder"),
                )
            }
            if (isCandidate) {
                return Result.Err(
                    CloudStorageException("Listing reported ${status.text().trim()} for a file"),
                )
            }
            continue
        }
        // Only properties from propstat blocks without a failing status are used.
        val propstats: List<Element> =
            children
                .filter { hasLocalName(it, "propstat") }
                .filter { ps ->
                    val s = ps.children().firstOrNull { hasLocalName(it, "status") }
                    s == null || isSuccessStatus(s)
                }
        val propStats: List<Element> = propstats.flatMap { it.getAllElements() }
        if (isFolder) continue
        // Never list a collection (a nested folder).
        if (propStats.any { hasLocalName(it, "collection") }) continue
        if (!isCandidate) continue
        val etag: Element? = propStats.firstOrNull { hasLocalName(it, "getetag") && it.text().isNotBlank() }
        if (etag == null) return Result.Err(CloudStorageException("Missing ETag in listing"))
        val size: Long? = propStats.firstNotNullOfOrNull {
            if (hasLocalName(it, "getcontentlength")) it.text().trim().toLongOrNull() else null
        }
        if (size == null) return Result.Err(CloudStorageException("Missing size in listing"))
        entries.add(CloudFileEntry(name, etag.text().trim(), size))
    }
    return Result.Ok(entries)
}

// The decoded path component of an href: the encoded path of a fully qualified href, or the href
// itself with any query stripped when it is already a bare path.
private fun normalizedHrefPath(href: String): String {
    val path = if (href.contains("://")) Url(href).encodedPath else href.substringBefore('?')
    return path.decodeURLPart().trimEnd('/')
}

// True when the element's status line carries a 2xx code.
private fun isSuccessStatus(status: Element): Boolean {
    val code: Int? = STATUS_LINE.find(status.text().trim())?.groupValues?.get(1)?.toIntOrNull()
    return code != null && code in 200..299
}

// Matches an element by local name, ignoring any namespace prefix and case.
private fun hasLocalName(element: Element, localName: String): Boolean =
    element.tagName().substringAfterLast(':').equals(localName, ignoreCase = true)

/**
 * credentialsProvider is called on every operation. newTempName is used only by create, and its
 * default gives a hidden dot-prefixed name with a random UUID, so parallel creates in the same
 * folder do not share a staging file.
 */
class NextcloudStorage(
    private val client: HttpClient,
    private val credentialsProvider: suspend () -> CloudCredentials?,
    private val newTempName: () -> String = { ".upload-${Uuid.random()}.tmp" },
) : CloudStorage {
    // Only 207 Multi-Status, which a successful WebDAV PROPFIND returns, counts as a login. Any
    // other status, including other 2xx codes, goes to mapError.
    override suspend fun authenticate(): Result<Unit> =
        withCredentials(retryTransient = true) { credentials ->
            val response = client.propfind(userRootUrl(credentials)) { authorize(credentials) }
            if (response.status.value == 207) Result.Ok(Unit) else mapError(response)
        }

    override suspend fun download(path: String, destPath: String): Result<CloudFileMeta> =
        withCredentials(retryTransient = true) { credentials ->
            client.prepareGet(fileUrl(credentials, path)) { authorize(credentials) }.execute { response ->
                val value = response.status.value
                // prepareGet with execute streams the body inside the block instead of buffering
                // it. Every return must therefore leave the block through return@execute.
                if (value != HttpStatusCode.OK.value) {
                    if (value == HttpStatusCode.NotFound.value) {
                        return@execute Result.Err(
                            CloudStorageException(
                                "File not found: ${cloudFileName(path)}",
                            ),
                        )
                    }
                    return@execute mapError(response)
                }
                // The ETag is checked before the body is written, so a response with no ETag fails
                // without writing anything to destPath.
                val etag = response.headers[HttpHeaders.ETag]
                    ?: return@execute Result.Err(CloudStorageException("Missing ETag in download response"))
                // Downloads are capped at 1 GiB.
                response.writeBodyToFile(destPath, 1_073_741_824L)
                return@execute Result.Ok(CloudFileMeta(etag))
            }
        }

    override suspend fun upload(path: String, sourcePath: String, expectedRev: String?): Result<CloudFileMeta> =
        withCredentials { credentials ->
            val response = client.put(fileUrl(credentials, path)) {
                authorize(credentials)
                // With If-Match, the server refuses the write (412) when the stored ETag no longer
                // matches expectedRev. A null expectedRev writes unconditionally.
                if (expectedRev != null) {
                    header(HttpHeaders.IfMatch, expectedRev)
                }
                setBody(FileUploadContent(sourcePath))
            }
            response.headerRevOrConflictOr(
                serviceName = "Nextcloud",
                names = WRITE_REV_HEADERS,
                conflictStatuses = CONFLICT_STATUSES,
            )
        }

    // Creates in three steps: ensure the folder exists, PUT to a temporary name, then MOVE onto
    // path without overwriting. An existing target therefore yields a conflict instead of being
    // replaced.
    override suspend fun create(path: String, sourcePath: String): Result<CloudFileMeta> =
        withCredentials { credentials ->
            val folder = folderUrl(credentials)
            val mkcol = client.request(folder) {
                method = MKCOL
                authorize(credentials)
            }
            // MKCOL on a collection that already exists answers 405 Method Not Allowed in WebDAV,
            // so 405 is treated like success here.
            if (!mkcol.status.isSuccess() && mkcol.status.value != HttpStatusCode.MethodNotAllowed.value) {
                return@withCredentials createStepError(mkcol)
            }

            // The temp file sits directly in the Keryx folder, not in the target's subfolder. Its
            // name is percent-encoded as a single path segment.
            val temp = "$folder/${newTempName().encodeURLParameter()}"
            try {
                val put = client.put(temp) {
                    authorize(credentials)
                    setBody(FileUploadContent(sourcePath))
                }
                if (!put.status.isSuccess()) {
                    deleteQuietly(credentials, temp)
                    return@withCredentials createStepError(put)
                }

                val move = client.request(temp) {
                    method = MOVE
                    authorize(credentials)
                    header(HttpHeaders.Destination, fileUrl(credentials, path))
                    // Overwrite F makes the server fail the MOVE (412 Precondition Failed) if the
                    // destination exists. That status is in CONFLICT_STATUSES.
                    header("Overwrite", "F")
                }
                // A failed MOVE leaves the temp file behind, so it is removed here. The move
                // response is still what decides the result below.
                if (!move.status.isSuccess()) {
                    deleteQuietly(credentials, temp)
                }
                move.headerRevOrConflictOr(
                    serviceName = "Nextcloud",
                    names = WRITE_REV_HEADERS,
                    conflictStatuses = CONFLICT_STATUSES,
                )
            } catch (error: Throwable) {
                // NonCancellable lets cleanup run even when the failure was a cancellation. The
                // 10-second limit keeps a hung server from blocking the rethrow for good. A
                // timeout ends the delete and is absorbed by withTimeoutOrNull.
                withContext(NonCancellable) {
                    withTimeoutOrNull(10_000) {
                        deleteQuietly(credentials, temp)
                    }
                }
                throw error
            }
        }

    // okOrAbsentOr takes the raw response. The outcome for statuses such as 404 is decided there,
    // not here.
    override suspend fun delete(path: String): Result<Unit> =
        withCredentials { credentials ->
            val response = client.delete(fileUrl(credentials, path)) { authorize(credentials) }
            okOrAbsentOr(response, PROVIDER_NAME)
        }

    // Uses the same no-overwrite MOVE as the last step of create, so renaming onto an existing
    // name does not replace it.
    override suspend fun rename(from: String, to: String): Result<Unit> =
        withCredentials { credentials ->
            val response = client.request(fileUrl(credentials, from)) {
                method = MOVE
                authorize(credentials)
                header(HttpHeaders.Destination, fileUrl(credentials, to))
                header("Overwrite", "F")
            }
            okOrAbsentOr(response, PROVIDER_NAME)
        }

    override suspend fun metadata(path: String): Result<CloudFileMeta?> =
        withCredentials(retryTransient = true) { credentials ->
            val response = client.propfind(fileUrl(credentials, path)) { authorize(credentials) }
            val value = response.status.value
            // A missing file is a normal answer here (Ok(null)), not an error. Download, by
            // contrast, turns 404 into a CloudStorageException.
            if (value == HttpStatusCode.NotFound.value) return@withCredentials Result.Ok(null)
            if (value != 207) return@withCredentials mapError(response)
            propfindEtag(response.bodyAsText())?.let { Result.Ok(CloudFileMeta(rev = it)) }
                ?: Result.Err(CloudStorageException("Missing ETag in metadata"))
        }

    // Depth 1 returns the folder itself plus its direct children, with etag, size and resource
    // type asked for each.
    override suspend fun list(prefix: String): Result<List<CloudFileEntry>> =
        withCredentials(retryTransient = true) { credentials ->
            val folder = "${folderUrl(credentials)}/"
            val response = client.request(folder) {
                method = PROPFIND
                authorize(credentials)
                header("Depth", "1")
                setBody(
                    TextContent(
                        text = PROPFIND_LIST_BODY,
                        contentType = ContentType.Application.Xml,
                    ),
                )
            }
            val value = response.status.value
            // A 404 means the Keryx folder does not exist yet, for example before the first
            // create, so the listing is empty instead of failing.
            if (value == HttpStatusCode.NotFound.value) return@withCredentials Result.Ok(emptyList())
            if (value != 207) return@withCredentials mapError(response)
            // ownRootPath is passed without the trailing slash that the request URL carries.
            propfindListing(
                response.bodyAsText(),
                prefix = prefix,
                folderPath = folderUrl(credentials),
            )
        }

    // The cancellation clause must come before the catch-all, or coroutine cancellation would be
    // swallowed. All other failures are ignored.
    private suspend fun deleteQuietly(credentials: AppPasswordCredentials, url: String) {
        try {
            client.delete(url) { authorize(credentials) }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Throwable) {
            // Cleanup is best-effort; report the original create/move outcome.
        }
    }

    // Credentials of any type other than AppPasswordCredentials are turned into null before
    // withCloudCredential sees them. The block runs only when isHttpsUrl accepts serverUrl, so a
    // Basic-auth request is never built for other URLs.
    private suspend fun <T> withCredentials(
        retryTransient: Boolean = false,
        block: suspend (AppPasswordCredentials) -> Result<T>,
    ): Result<T> = withCloudCredential(
        credentialsProvider = { credentialsProvider() as? AppPasswordCredentials },
        serviceName = "Nextcloud",
        retryTransient = retryTransient,
    ) { credentials ->
        if (!isHttpsUrl(credentials.serverUrl)) {
            Result.Err(CloudAuthException("Nextcloud server is not HTTPS"))
        } else {
            block(credentials)
        }
    }

    private suspend fun mapError(response: HttpResponse): Result.Err = cloudError(response, PROVIDER_NAME)

    // Used for the MKCOL and PUT steps of create: 423 Locked is reported as a sync conflict, and
    // every other failure goes through the generic mapping.
    private suspend fun createStepError(response: HttpResponse): Result.Err =
        if (response.status.value == HttpStatusCode.Locked.value) {
            Result.Err(SyncConflictException())
        } else {
            mapError(response)
        }

    // Sends the login name and app password as HTTP Basic auth on every request, along with a
    // fixed User-Agent.
    private fun HttpRequestBuilder.authorize(credentials: AppPasswordCredentials) {
        basicAuth(credentials.loginName, credentials.appPassword)
        header(HttpHeaders.UserAgent, "Keryx")
    }

    // The caller's block runs first. Depth 0 and an etag-only body are then set, so the response
    // covers only the resource itself.
    private suspend fun HttpClient.propfind(
        url: String,
        block: HttpRequestBuilder.() -> Unit,
    ): HttpResponse = request(url) {
        method = PROPFIND
        block()
        header("Depth", "0")
        setBody(
            TextContent(
                text = PROPFIND_ETAG_BODY,
                contentType = ContentType.Application.Xml,
            ),
        )
    }

    private fun userRootUrl(credentials: AppPasswordCredentials): String =
        "${credentials.serverUrl}/remote.php/dav/files/${credentials.userId.encodeURLParameter()}/"

    private fun folderUrl(credentials: AppPasswordCredentials): String =
        "${userRootUrl(credentials)}$NEXTCLOUD_SYNC_FOLDER"

    // Empty segments are dropped and each remaining one is encoded on its own. For example, /x//y
    // z/ gives folderUrl/x/y%20z, and an empty path gives folderUrl itself.
    private fun fileUrl(credentials: AppPasswordCredentials, path: String): String =
        "${folderUrl(credentials)}${
            path.split('/').filter { it.isNotEmpty() }.joinToString(separator = "") {
                "/${it.encodeURLParameter()}"
            }
        }"

    private companion object {
        /**
         * 412 (If-Match or Overwrite F refused) and 423 (resource locked) are the statuses
         * reported as conflicts after upload and create.
         */
        val CONFLICT_STATUSES = setOf(HttpStatusCode.PreconditionFailed.value, HttpStatusCode.Locked.value)
    }
}
