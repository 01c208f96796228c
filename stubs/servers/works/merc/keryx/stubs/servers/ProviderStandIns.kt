/*
 * Stand-ins for the fixed-host providers: Microsoft sign-in and the Graph app folder (OneDrive),
 * Dropbox's sign-in, RPC and content hosts, and Google's sign-in and Drive appDataFolder. They
 * share one HTTPS server on 127.0.0.2:443, told apart by the Host header; the JVM reaches it
 * through stubs/servers/hosts (-Djdk.net.hosts.file) and trusts it through
 * stubs/servers/truststore.p12. A lock file keeps two test runs on this machine from binding
 * the port at once. `main` starts all stand-ins until the process is stopped.
 */
package works.merc.keryx.stubs.servers

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The OneDrive, Dropbox and Google Drive stand-ins, serving while open. */
class CloudStandIns : Closeable {
    val microsoft = OAuthStandIn()
    val dropbox = OAuthStandIn()
    val google = OAuthStandIn()
    val oneDriveFiles = StoredFiles()
    val dropboxFiles = StoredFiles()
    val driveFiles = StoredFiles()
    private val driveIds = mutableMapOf<String, String>()

    private val lock = FileChannel.open(
        File(System.getProperty("java.io.tmpdir"), "keryx-cloud-standins.lock").toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
    ).lock()
    private val server = StandInServer(InetSocketAddress(InetAddress.getByName("127.0.0.2"), 443), ::handle)

    override fun close() {
        server.close()
        lock.release()
        lock.channel().close()
    }

    private fun handle(call: Call) {
        when (call.host) {
            "login.microsoftonline.com" -> oauth(call, microsoft, "/consumers/oauth2/v2.0/authorize", "/consumers/oauth2/v2.0/token")
            "graph.microsoft.com" -> graph(call)
            "www.dropbox.com" -> oauth(call, dropbox, "/oauth2/authorize", null)
            "api.dropboxapi.com", "content.dropboxapi.com" -> dropboxApi(call)
            "accounts.google.com" -> oauth(call, google, "/o/oauth2/v2/auth", null)
            "oauth2.googleapis.com" -> oauth(call, google, null, "/token")
            "www.googleapis.com" -> drive(call)
            else -> call.respond(404)
        }
    }

    private fun oauth(call: Call, server: OAuthStandIn, authorizePath: String?, tokenPath: String?) = when (call.path) {
        authorizePath -> server.authorize(call)
        tokenPath -> server.token(call)
        else -> call.respond(404)
    }

    // Graph: the app root, its children, items addressed as approot:/name and their content.
    private fun graph(call: Call) {
        val files = oneDriveFiles
        if (call.path.startsWith("/standin-download/")) {
            return files[call.path.removePrefix("/standin-download/")]?.let { call.respond(200, it.bytes) } ?: call.respond(404)
        }
        if (!microsoft.authorized(call)) return
        val rest = call.path.removePrefix("/v1.0/me/drive/special/approot")
        val name = rest.removePrefix(":/").removeSuffix(":/content")
        fun item(name: String) = files[name]?.let { file ->
            buildJsonObject {
                put("name", name)
                put("eTag", file.rev)
                put("size", file.bytes.size)
                putJsonObject("file") { }
                put("@microsoft.graph.downloadUrl", "https://graph.microsoft.com/standin-download/$name")
            }
        }
        when {
            rest.isEmpty() -> call.respond(200, buildJsonObject { put("id", "approot") })
            // Every file comes back in one page with no @odata.nextLink, where Graph pages large
            // folders.
            rest == "/children" -> call.respond(200, buildJsonObject { put("value", buildJsonArray { files.files.keys.forEach { add(item(it)!!) } }) })
            call.method == "GET" -> item(name)?.let { call.respond(200, it) } ?: call.respond(404)
            call.method == "DELETE" -> call.respond(if (files.files.remove(name) != null) 204 else 404)
            call.method == "PATCH" -> {
                val to = call.json["name"]!!.jsonPrimitive.content
                when {
                    files[name] == null -> call.respond(404)
                    !files.move(name, to) -> call.respond(409)
                    else -> call.respond(200, item(to)!!)
                }
            }
            call.method == "PUT" -> {
                val ifMatch = call.header("If-Match")
                when {
                    ifMatch != null && files[name]?.rev != ifMatch -> call.respond(412)
                    call.query["@microsoft.graph.conflictBehavior"] == "fail" && files[name] != null -> call.respond(409)
                    else -> call.respond(201, item(name.also { files.write(it, call.body) })!!)
                }
            }
            else -> call.respond(405)
        }
    }

    // Dropbox: RPC calls carry a JSON body, content calls their argument in Dropbox-API-Arg.
    private fun dropboxApi(call: Call) {
        when (call.path) {
            "/oauth2/token" -> return dropbox.token(call)
            "/2/auth/token/revoke" -> return if (dropbox.authorized(call)) dropbox.revoke(call) else Unit
        }
        if (!dropbox.authorized(call)) return
        val files = dropboxFiles
        val arg = call.header("Dropbox-API-Arg")?.let { kotlinx.serialization.json.Json.parseToJsonElement(it) as JsonObject } ?: call.json
        fun name(key: String = "path") = arg[key]!!.jsonPrimitive.content.removePrefix("/")
        fun meta(name: String) = buildJsonObject {
            put(".tag", "file")
            put("name", name)
            put("path_display", "/$name")
            put("rev", files[name]!!.rev)
            put("size", files[name]!!.bytes.size)
        }
        fun error(summary: String) = call.respond(409, buildJsonObject { put("error_summary", summary) })
        when (call.path) {
            "/2/files/list_folder" -> call.respond(
                200,
                buildJsonObject {
                    put("entries", buildJsonArray { files.files.keys.forEach { add(meta(it)) } })
                    // All files come in one page and the cursor never leads further, where Dropbox
                    // may page with has_more.
                    put("cursor", "end")
                    put("has_more", false)
                },
            )
            "/2/files/get_metadata" -> if (files[name()] != null) call.respond(200, meta(name())) else error("path/not_found/")
            "/2/files/delete_v2" -> if (files.files.remove(name()) != null) call.respond(200, buildJsonObject { }) else error("path_lookup/not_found/")
            "/2/files/move_v2" -> when {
                files[name("from_path")] == null -> error("from_lookup/not_found/")
                !files.move(name("from_path"), name("to_path")) -> error("to/conflict/file/")
                else -> call.respond(200, buildJsonObject { put("metadata", meta(name("to_path"))) })
            }
            "/2/files/download" -> files[name()]?.let { call.respond(200, it.bytes, mapOf("Dropbox-API-Result" to meta(name()).toString())) }
                ?: error("path/not_found/")
            "/2/files/upload" -> {
                val mode = arg["mode"]
                val current = files[name()]
                val refused = when {
                    mode is JsonPrimitive && mode.content == "add" -> current != null
                    mode is JsonObject -> current?.rev != mode["update"]?.jsonPrimitive?.content
                    else -> false
                }
                if (refused) error("path/conflict/file/") else call.respond(200, meta(name().also { files.write(it, call.body) }))
            }
            else -> call.respond(404)
        }
    }

    // Drive v3 in appDataFolder: files by id, looked up by name through q; version is the revision.
    private fun drive(call: Call) {
        if (!google.authorized(call)) return
        val files = driveFiles
        val id = call.path.substringAfter("/files/", "")
        val name = driveIds[id]
        fun meta(name: String) = buildJsonObject {
            put("id", driveIds.entries.first { it.value == name }.key)
            put("name", name)
            put("version", files[name]!!.rev.removePrefix("rev"))
            put("size", files[name]!!.bytes.size.toString())
        }
        when {
            id.isEmpty() && call.method == "GET" -> {
                // Only a name = '…' term of q is read. Other terms, such as trashed or parents,
                // and any paging are ignored, so a q with no name term lists every file.
                val wanted = Regex("name = '((?:[^'\\\\]|\\\\.)*)'").find(call.query["q"].orEmpty())?.groupValues?.get(1)?.replace("\\'", "'")
                val listed = files.files.keys.filter { wanted == null || it == wanted }
                call.respond(200, buildJsonObject { put("files", buildJsonArray { listed.forEach { add(meta(it)) } }) })
            }
            id.isEmpty() && call.method == "POST" -> {
                val newName = call.json["name"]!!.jsonPrimitive.content
                val newId = newSecret().also { driveIds[it] = newName }
                files.write(newName, ByteArray(0))
                // Only the id comes back, where Drive returns the new file's metadata.
                call.respond(200, buildJsonObject { put("id", newId) })
            }
            name == null -> call.respond(404)
            call.path.startsWith("/upload/") -> call.respond(200, meta(name.also { files.write(it, call.body) }))
            call.query["alt"] == "media" -> call.respond(200, files[name]!!.bytes)
            call.method == "PATCH" -> {
                val to = call.json["name"]!!.jsonPrimitive.content
                // Drive allows several files with one name, but here a file already named to is
                // dropped, together with its id, before the rename.
                files.files.remove(to)?.let { driveIds.values.remove(to) }
                files.move(name, to)
                driveIds[id] = to
                call.respond(200, meta(to))
            }
            call.method == "DELETE" -> call.respond(204).also { files.files.remove(name); driveIds.remove(id) }
            else -> call.respond(405)
        }
    }
}

/** Starts every stand-in and keeps serving until the process is stopped. */
fun main() {
    val nextcloud = NextcloudStandIn()
    CloudStandIns()
    println("Nextcloud stand-in: ${nextcloud.url} (user ${nextcloud.loginName})")
    println("OneDrive, Dropbox and Google Drive stand-ins: 127.0.0.2:443 (see stubs/servers/hosts)")
    Thread.currentThread().join()
}
