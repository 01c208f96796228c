/*
 * Streams a zip archive entry by entry, applying the same checks whether unpacking or only
 * validating: an entry-count cap, a canonical-path containment test, and a decompressed byte total
 * that copyEntry keeps across entries. extract writes files and marks the chosen ones executable,
 * while validate routes bytes to a null stream. A breach throws IllegalStateException from check
 * after use closes the stream.
 */
package works.merc.keryx.app.platform

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipInputStream

/**
 * Applies to both extract and validate, and directory entries count toward it.
 */
const val MAX_ZIP_ENTRIES: Int = 100_000

/** Unzips an archive into [destDir] with ZipInputStream. Guards: every entry must stay inside
 *  [destDir] (zip-slip), no more than [MAX_ZIP_ENTRIES] entries, and the cumulative decompressed
 *  size must not exceed [maxBytes] (decompression bomb). [executableEntries] are the entries to
 *  mark executable, by exact zip-entry path. Throws on a malformed entry, a guard breach, or an
 *  I/O error. */
object ZipExtractor {
    @Throws(IOException::class)
    fun extract(zipPath: String, destDir: String, maxBytes: Long, executableEntries: Set<String>) {
        // Canonicalising removes parts such as .., so the later prefix test compares resolved
        // paths on both sides.
        val destination = File(destDir).canonicalFile
        val destinationPath = destination.toPath()
        destination.mkdirs()
        val buffer = ByteArray(65536)
        ZipInputStream(FileInputStream(File(zipPath)).buffered()).use { zip ->
            var totalBytes = 0L
            var entryCount = 0
            while (true) {
                val entry = zip.nextEntry ?: break
                // The count is checked before the entry is read, so entry 100,001 fails even if it
                // is empty.
                check(++entryCount <= MAX_ZIP_ENTRIES) { "Zip archive has too many entries" }
                val target = File(destination, entry.name).canonicalFile
                // Path.startsWith compares whole name elements, so a sibling such as dest-other is
                // not taken as lying inside dest.
                check(target.toPath().normalize().startsWith(destinationPath)) {
                    "Zip entry escapes the destination directory: ${entry.name}"
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    // The total carries over between entries, so maxBytes bounds the whole archive
                    // rather than each file.
                    totalBytes = copyEntry(zip, FileOutputStream(target), buffer, totalBytes, maxBytes)
                    if (entry.name in executableEntries) {
                        target.setExecutable(true)
                    }
                }
                zip.closeEntry()
            }
        }
    }

    /** Preflight only: runs the same guards (zip-slip + entry/byte caps) over every entry without
     *  writing anything. */
    @Throws(IOException::class)
    fun validate(zipPath: String, destDir: String, maxBytes: Long) {
        val destination = File(destDir).canonicalFile
        val destinationPath = destination.toPath()
        val buffer = ByteArray(65536)
        ZipInputStream(FileInputStream(File(zipPath)).buffered()).use { zip ->
            var entryCount = 0
            var totalBytes = 0L
            while (true) {
                val entry = zip.nextEntry ?: break
                entryCount++
                check(entryCount <= MAX_ZIP_ENTRIES) { "Zip archive has too many entries" }
                check(File(destination, entry.name).canonicalFile.toPath().normalize().startsWith(destinationPath)) {
                    "Zip entry escapes the destination directory: ${entry.name}"
                }
                if (!entry.isDirectory) {
                    // Bytes are still decompressed and counted, so validate enforces the same byte
                    // limit as extract without writing anything.
                    totalBytes = copyEntry(zip, OutputStream.nullOutputStream(), buffer, totalBytes, maxBytes)
                }
                zip.closeEntry()
            }
        }
    }

    /** Copies the current entry of [zip] into [out] (closing it), returning the new running total. */
    @Throws(IOException::class)
    private fun copyEntry(
        zip: ZipInputStream,
        out: OutputStream,
        buffer: ByteArray,
        totalBytesSoFar: Long,
        maxBytes: Long,
    ): Long {
        var totalBytes = totalBytesSoFar
        out.use { stream ->
            while (true) {
                val read = zip.read(buffer)
                if (read < 0) break
                totalBytes += read
                // The limit is checked after adding but before writing. With maxBytes 100 and two
                // 64-byte reads, the second read throws at 128, with only 64 bytes written.
                check(totalBytes <= maxBytes) { "Zip archive exceeds the $maxBytes-byte limit" }
                stream.write(buffer, 0, read)
            }
        }
        return totalBytes
    }
}
