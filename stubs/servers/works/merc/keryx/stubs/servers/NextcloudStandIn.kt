/*
 * Stand-in for a Nextcloud server, on this machine over HTTPS at https://localhost:<port>:
 * status.php, login flow v2 (granted at once to the user [NextcloudStandIn.loginName], each grant
 * a new app password), the OCS user and app-password endpoints, and that user's WebDAV files
 * (PROPFIND, MKCOL, GET, PUT with If-Match, MOVE with Overwrite, DELETE).
 */
package works.merc.keryx.stubs.servers

import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class NextcloudStandIn(val loginName: String = "alice") : Closeable {
    private val server = StandInServer(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), ::handle)
    val url = "https://localhost:${server.port}"
    private val davRoot = "/remote.php/dav/files/$loginName/"

    /** The app passwords granted and not yet revoked. */
    val appPasswords = mutableSetOf<String>()
    private val pendingLogins = mutableSetOf<String>()
    private val files = StoredFiles()
    private val folders = mutableSetOf("")

    override fun close() = server.close()

    private fun handle(call: Call) {
        val path = call.path
        when {
            // Only these two fields are sent, where a real status.php also reports version and
            // product fields.
            path == "/status.php" -> call.respond(200, buildJsonObject { put("installed", true); put("maintenance", false) })
            path == "/index.php/login/v2" && call.method == "POST" -> {
                val token = newSecret().also { pendingLogins += it }
                call.respond(
                    200,
                    buildJsonObject {
                        putJsonObject("poll") { put("token", token); put("endpoint", "$url/index.php/login/v2/poll") }
                        put("login", "$url/index.php/login/v2/flow/$token")
                    },
                )
            }
            path == "/index.php/login/v2/poll" -> {
                if (!pendingLogins.remove(call.form["token"])) return call.respond(404)
                val appPassword = newSecret().also { appPasswords += it }
                call.respond(200, buildJsonObject { put("server", url); put("loginName", loginName); put("appPassword", appPassword) })
            }
            basicAuth(call)?.takeIf { (login, password) -> login == loginName && password in appPasswords } == null ->
                call.respond(401)
            path == "/ocs/v1.php/cloud/user" ->
                call.respond(200, buildJsonObject { putJsonObject("ocs") { putJsonObject("data") { put("id", loginName) } } })
            path == "/ocs/v2.php/core/apppassword" && call.method == "DELETE" -> {
                appPasswords -= basicAuth(call)!!.second
                call.respond(200, buildJsonObject { putJsonObject("ocs") { putJsonObject("data") { } } })
            }
            path.startsWith(davRoot) -> dav(call, path.removePrefix(davRoot).trim('/'))
            else -> call.respond(404)
        }
    }

    private fun dav(call: Call, target: String) {
        val parentExists = target.substringBeforeLast('/', "") in folders
        when (call.method) {
            "PROPFIND" -> when {
                target in folders -> {
                    val children = if (call.header("Depth") == "0") emptyList() else
                        (folders + files.files.keys).filter { it.isNotEmpty() && it != target && it.substringBeforeLast('/', "") == target }
                    call.respond(207, multistatus(listOf(target) + children))
                }
                files[target] != null -> call.respond(207, multistatus(listOf(target)))
                else -> call.respond(404)
            }
            "MKCOL" -> when {
                target in folders || files[target] != null -> call.respond(405)
                !parentExists -> call.respond(409)
                else -> call.respond(201).also { folders += target }
            }
            "GET" -> files[target]?.let { call.respond(200, it.bytes, mapOf("ETag" to etag(it))) } ?: call.respond(404)
            "PUT" -> {
                val current = files[target]
                val ifMatch = call.header("If-Match")
                when {
                    !parentExists -> call.respond(409)
                    ifMatch != null && (current == null || ifMatch != etag(current)) -> call.respond(412)
                    else -> written(call, if (current == null) 201 else 204, files.write(target, call.body))
                }
            }
            "MOVE" -> {
                val destination = URI(call.header("Destination").orEmpty()).path.removePrefix(davRoot).trim('/')
                when {
                    // Only files move here. A folder's MOVE gets 404, and a destination whose
                    // parent folder is missing is not refused, where Nextcloud answers 409.
                    files[target] == null -> call.respond(404)
                    files[destination] != null && call.header("Overwrite") == "F" -> call.respond(412)
                    else -> {
                        files.files.remove(destination)
                        files.move(target, destination)
                        // The answer is always 201, where Nextcloud answers 204 when an existing
                        // file was overwritten.
                        written(call, 201, files[destination]!!)
                    }
                }
            }
            "DELETE" -> when {
                files.files.remove(target) != null -> call.respond(204)
                target in folders -> {
                    folders.removeIf { it == target || it.startsWith("$target/") }
                    files.files.keys.removeIf { it.startsWith("$target/") }
                    call.respond(204)
                }
                else -> call.respond(404)
            }
            else -> call.respond(405)
        }
    }

    private fun written(call: Call, status: Int, file: StoredFile) =
        call.respond(status, headers = mapOf("ETag" to etag(file), "OC-ETag" to etag(file)))

    private fun etag(file: StoredFile) = "\"${file.rev}\""

    private fun multistatus(paths: List<String>): ByteArray = buildString {
        append("""<?xml version="1.0"?><d:multistatus xmlns:d="DAV:">""")
        for (path in paths) {
            val file = files[path]
            val href = URI(null, null, davRoot + path + if (file == null) "/" else "", null).rawPath
            append("<d:response><d:href>$href</d:href><d:propstat><d:prop>")
            if (file == null) {
                // A folder's ETag here is a hash of its path, so it stays the same when the
                // folder's contents change, unlike Nextcloud's, which changes with them.
                append("<d:getetag>\"${path.hashCode()}\"</d:getetag><d:resourcetype><d:collection/></d:resourcetype>")
            } else {
                append("<d:getetag>${etag(file)}</d:getetag><d:getcontentlength>${file.bytes.size}</d:getcontentlength><d:resourcetype/>")
            }
            append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>")
        }
        append("</d:multistatus>")
    }.encodeToByteArray()

    private fun basicAuth(call: Call): Pair<String, String>? = call.header("Authorization")
        ?.takeIf { it.startsWith("Basic ") }
        ?.let { Base64.getDecoder().decode(it.removePrefix("Basic ")).decodeToString() }
        ?.let { it.substringBefore(':') to it.substringAfter(':') }
}
