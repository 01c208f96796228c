package works.merc.keryx.app.platform

import java.io.File
import java.io.IOException
import java.security.MessageDigest

/** Digests of file contents, read in chunks so large files need no matching memory. */
object ContentDigest {
    /** The lowercase hex SHA-256 of the file at [path], or null when it can't be read. */
    fun sha256File(path: String): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        File(path).inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: IOException) {
        null
    }
}
