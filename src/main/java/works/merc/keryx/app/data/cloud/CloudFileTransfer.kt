/*
 * Copies an HTTP response body into a local file in chunks of up to 64 KiB, keeping a running byte
 * count and stopping with an exception once it passes the caller's limit.
 */
package works.merc.keryx.app.data.cloud

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readRemaining
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray

/**
 * Streams a Ktor [HttpResponse] body to [destPath] in chunks, throwing if it
 * exceeds [maxBytes].
 */
internal suspend fun HttpResponse.writeBodyToFile(destPath: String, maxBytes: Long) {
    val channel = bodyAsChannel()
    var total = 0L
    // The use block closes the sink even when the limit check throws.
    SystemFileSystem.sink(Path(destPath)).buffered().use { out ->
        while (true) {
            val chunk = channel.readRemaining(64 * 1024)
            // An empty packet means the channel is closed and fully drained, which ends the loop.
            if (chunk.exhausted()) break
            val bytes = chunk.readByteArray()
            total += bytes.size
            // The check runs before the write, so the chunk that crosses the limit is never
            // written; with maxBytes 100 and chunks of 64 and 40 bytes, total reaches 104 and this
            // throws.
            if (total > maxBytes) {
                throw IllegalStateException("Downloaded body exceeds the $maxBytes-byte limit")
            }
            out.write(bytes)
        }
    }
}
