/*
 * Stand-in for the self-updater's release server, on this machine only: a GitHub-style releases
 * API (`GET /repos/{owner}/{name}/releases/latest` on api.github.com) and the release downloads
 * (`/{owner}/{name}/releases/download/{tag}/{file}` on github.com). It serves the releases it is
 * given by publish, from 127.0.0.3:443, reached through stubs/servers/hosts and trusted through
 * stubs/servers/truststore.p12. `main` publishes one release from files and serves until stopped.
 */
package works.merc.keryx.stubs.servers

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** The release server, serving while open. */
class ReleaseStandIn : Closeable {
    private class Release(val repo: String, val tag: String, val notes: String, val files: Map<String, ByteArray>)

    private val releases = mutableListOf<Release>()
    private val lock = FileChannel.open(
        File(System.getProperty("java.io.tmpdir"), "keryx-release-standin.lock").toPath(),
        StandardOpenOption.CREATE, StandardOpenOption.WRITE,
    ).lock()
    private val server = StandInServer(InetSocketAddress(InetAddress.getByName("127.0.0.3"), 443), ::handle)

    /** Publishes a release of [repo] (`owner/name`) tagged [tag] with [files] by name; the last one published is the latest. */
    fun publish(repo: String, tag: String, notes: String, files: Map<String, ByteArray>) = synchronized(releases) {
        releases += Release(repo, tag, notes, files)
    }

    override fun close() {
        server.close()
        lock.release()
        lock.channel().close()
    }

    private fun handle(call: Call) {
        val latest = Regex("/repos/([^/]+/[^/]+)/releases/latest").matchEntire(call.path)
        val download = Regex("/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)").matchEntire(call.path)
        synchronized(releases) {
            when {
                call.method != "GET" -> call.respond(405)
                call.host == "api.github.com" && latest != null -> {
                    val repo = latest.groupValues[1]
                    val release = releases.lastOrNull { it.repo == repo } ?: return call.respond(404)
                    call.respond(200, json(release))
                }
                call.host == "github.com" && download != null -> {
                    val (repo, tag, name) = download.destructured
                    releases.lastOrNull { it.repo == repo && it.tag == tag }?.files?.get(name)
                        ?.let { call.respond(200, it, mapOf("Content-Type" to "application/octet-stream")) }
                        ?: call.respond(404)
                }
                else -> call.respond(404)
            }
        }
    }

    private fun json(release: Release) = buildJsonObject {
        put("tag_name", release.tag)
        put("html_url", "https://github.com/${release.repo}/releases/tag/${release.tag}")
        put("body", release.notes)
        putJsonArray("assets") {
            release.files.forEach { (name, bytes) ->
                addJsonObject {
                    put("name", name)
                    put("browser_download_url", "https://github.com/${release.repo}/releases/download/${release.tag}/$name")
                    put("size", bytes.size)
                }
            }
        }
    }
}

/** `main(repo, tag, file…)`: serves one release of `repo` tagged `tag` with the given files. */
fun main(args: Array<String>) {
    ReleaseStandIn().publish(args[0], args[1], "", args.drop(2).associate { File(it).name to File(it).readBytes() })
    println("Release stand-in: 127.0.0.3:443 (api.github.com, github.com; see stubs/servers/hosts)")
    Thread.currentThread().join()
}
