/*
 * Plumbing of the stand-in servers (stand-ins for the cloud providers' servers, on this machine
 * only): an HTTPS server with the stand-in certificate (stubs/servers/standin.p12, trusted by
 * the tests through stubs/servers/truststore.p12), the request/answer wrapper, the OAuth
 * authorization server the providers share, and the file table each provider keeps.
 */
package works.merc.keryx.stubs.servers

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** One request to a stand-in, and the way to answer it. */
class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val host: String = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val form: Map<String, String> get() = parseForm(body.decodeToString())
    val json: JsonObject get() = Json.parseToJsonElement(body.decodeToString()).jsonObject

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun respond(status: Int, body: ByteArray = ByteArray(0), headers: Map<String, String> = emptyMap()) {
        headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    fun respond(status: Int, json: JsonElement, headers: Map<String, String> = emptyMap()) =
        respond(status, json.toString().encodeToByteArray(), headers + ("Content-Type" to "application/json"))
}

/**
 * An HTTPS server on [address] answering every request with [handle], one request at a time, so
 * the stand-ins need no locking of their own.
 */
class StandInServer(address: InetSocketAddress, handle: (Call) -> Unit) : Closeable {
    private val server = HttpsServer.create(address, 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { exchange ->
            try {
                synchronized(this@StandInServer) { handle(Call(exchange)) }
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { exchange.sendResponseHeaders(500, -1) }
            } finally {
                exchange.close()
            }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    val port: Int get() = server.address.port

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            File("stubs/servers/standin.p12").inputStream().use { load(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}

/**
 * Stand-in for a provider's OAuth authorization server. Every authorization is granted at once
 * (there is no user to ask); the codes, tokens and PKCE challenges it hands out are checked when
 * they come back, and storage calls are served only with an access token it issued.
 */
class OAuthStandIn(private val tokenLifetimeSeconds: Long = 3_600) {
    private val codeChallenges = mutableMapOf<String, String?>()
    private val accessTokens = mutableSetOf<String>()
    private val refreshTokens = mutableSetOf<String>()

    /** Refresh-token grants answered so far. */
    val refreshes = AtomicInteger()

    /** The authorize page: redirects straight back to `redirect_uri` with a code and the state. */
    fun authorize(call: Call) {
        val redirect = call.query["redirect_uri"] ?: return call.respond(400)
        val code = newSecret()
        codeChallenges[code] = call.query["code_challenge"]
        val state = call.query["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
        call.respond(302, headers = mapOf("Location" to "$redirect${if ('?' in redirect) '&' else '?'}code=$code$state"))
    }

    /** The token endpoint: authorization-code grants (checking the PKCE verifier) and refresh grants. */
    fun token(call: Call) {
        val form = call.form
        when (form["grant_type"]) {
            "authorization_code" -> {
                val code = form["code"]
                if (code == null || code !in codeChallenges) return call.respond(400, oauthError("invalid_grant"))
                val challenge = codeChallenges.remove(code)
                if (challenge != null && form["code_verifier"]?.let(::s256) != challenge) {
                    return call.respond(400, oauthError("invalid_grant"))
                }
                issue(call, newSecret().also { refreshTokens += it })
            }
            "refresh_token" -> {
                if (form["refresh_token"] !in refreshTokens) return call.respond(400, oauthError("invalid_grant"))
                refreshes.incrementAndGet()
                issue(call, null)
            }
            else -> call.respond(400, oauthError("unsupported_grant_type"))
        }
    }

    /** Withdraws the bearer token of [call]. */
    fun revoke(call: Call) {
        accessTokens -= call.bearer().orEmpty()
        call.respond(200, buildJsonObject { })
    }

    /** True when [call] carries an access token issued here; otherwise answers 401 and is false. */
    fun authorized(call: Call): Boolean =
        (call.bearer() in accessTokens).also { if (!it) call.respond(401, oauthError("invalid_token")) }

    private fun issue(call: Call, refreshToken: String?) {
        val accessToken = newSecret().also { accessTokens += it }
        call.respond(
            200,
            buildJsonObject {
                put("access_token", accessToken)
                put("token_type", "bearer")
                put("expires_in", tokenLifetimeSeconds)
                refreshToken?.let { put("refresh_token", it) }
            },
        )
    }

    private fun Call.bearer(): String? = header("Authorization")?.removePrefix("Bearer ")

    private fun oauthError(code: String) = buildJsonObject { put("error", code) }

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray()))
}

/** A file a stand-in keeps, with the revision it got when it was written. */
class StoredFile(val bytes: ByteArray, val rev: String)

/** The files a stand-in was sent, by name; every write gets a new revision. */
class StoredFiles {
    val files = sortedMapOf<String, StoredFile>()
    private var writes = 0

    operator fun get(name: String): StoredFile? = files[name]

    fun write(name: String, bytes: ByteArray): StoredFile = StoredFile(bytes, "rev${++writes}").also { files[name] = it }

    /** Moves [from] to [to] with a new revision; false when [from] is absent or [to] taken. */
    fun move(from: String, to: String): Boolean {
        if (to in files) return false
        val file = files.remove(from) ?: return false
        write(to, file.bytes)
        return true
    }
}

fun newSecret(): String = UUID.randomUUID().toString()

fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
