/*
 * Detects SQLite database files by comparing leading bytes against one shared header constant. The
 * bytes come either from an array already in memory or from the start of a file on disk.
 */
package works.merc.keryx.app.core

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

private val SQLITE_FILE_HEADER = byteArrayOf(83, 81, 76, 105, 116, 101, 32, 102, 111, 114, 109, 97, 116, 32, 51, 0)

/**
 * Whether [bytes] begin with the magic header every SQLite database file starts with
 * ("SQLite format 3\u0000").
 */
internal fun looksLikeSqliteFile(bytes: ByteArray?): Boolean {
    // Rejecting short input first ensures copyOf truncates the array rather than zero-padding it.
    if (bytes == null || bytes.size < SQLITE_FILE_HEADER.size) return false
    return bytes.copyOf(SQLITE_FILE_HEADER.size).contentEquals(SQLITE_FILE_HEADER)
}

/**
 * Whether the file at [path] begins with the SQLite magic header. Only the header bytes are
 * read; a file that cannot be opened or read counts as not SQLite.
 */
internal fun looksLikeSqliteFile(path: String): Boolean {
    val header = ByteArray(SQLITE_FILE_HEADER.size)
    val read = try {
        SystemFileSystem.source(Path(path)).buffered().use { it.readAtMostTo(header) }
    } catch (e: Exception) {
        return false
    }
    // A short read leaves part of the buffer unfilled, so the byte count must equal the header
    // length as well.
    return read == header.size && header.contentEquals(SQLITE_FILE_HEADER)
}
