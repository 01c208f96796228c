/*
 * Streams a file through gzip compression or decompression in 64 KiB chunks. Each use block closes
 * its stream even when a step throws, and decompression stops at a caller-given output limit.
 */
package works.merc.keryx.app.platform

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object Gzip {
    fun compressFile(sourcePath: String, destPath: String) {
        val buffer = ByteArray(64 * 1024)
        FileInputStream(File(sourcePath)).use { input ->
            GZIPOutputStream(FileOutputStream(File(destPath))).use { output ->
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at end of input, which ends the loop; closing the gzip
                    // stream afterwards writes its trailer.
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
    }

    fun decompressFile(sourcePath: String, destPath: String, maxBytes: Long) {
        val buffer = ByteArray(64 * 1024)
        FileInputStream(File(sourcePath)).use { fileIn ->
            GZIPInputStream(fileIn).use { input ->
                FileOutputStream(File(destPath)).use { output ->
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        total += read
                        // The limit counts decompressed bytes and is checked before each write:
                        // with maxBytes 100 and two reads of 64 bytes, total reaches 128 on the
                        // second read and throws, leaving 64 bytes already in the destination
                        // file.
                        if (total > maxBytes) {
                            throw IOException(
                                "Decompressed output exceeds the $maxBytes-byte limit"
                            )
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
    }
}
