/*
 * Wraps kotlinx-io's SystemFileSystem with string paths: reads return null for missing files,
 * writes create parent directories and overwrite, and delete tolerates absence.
 */
package works.merc.keryx.app.platform

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray
import kotlinx.io.readString
import kotlinx.io.writeString

/** File helpers over kotlinx-io's system file system. */
object FileIO {
    fun exists(path: String): Boolean = SystemFileSystem.exists(Path(path))

    fun readText(path: String): String? {
        val xPath = Path(path).takeIf { SystemFileSystem.exists(it) } ?: return null
        return SystemFileSystem.source(xPath).buffered().use { it.readString() }
    }

    fun writeText(
        path: String,
        content: String,
    ) {
        val xPath = Path(path)
        // Creating parents first lets a write target a new folder; append = false replaces
        // existing content.
        createParentDirectories(xPath)
        SystemFileSystem.sink(xPath, append = false).buffered().use { it.writeString(content) }
    }

    /** Raw bytes, or null when the file doesn't exist. */
    fun readBytes(path: String): ByteArray? {
        val xPath = Path(path).takeIf { SystemFileSystem.exists(it) } ?: return null
        return SystemFileSystem.source(xPath).buffered().use { it.readByteArray() }
    }

    fun writeBytes(
        path: String,
        bytes: ByteArray,
    ) {
        val xPath = Path(path)
        createParentDirectories(xPath)
        SystemFileSystem.sink(xPath, append = false).buffered().use { it.write(bytes) }
    }

    fun delete(path: String) {
        // With mustExist = false, deleting a missing file does nothing, which the exporter's
        // cleanup relies on.
        SystemFileSystem.delete(Path(path), mustExist = false)
    }

    fun join(vararg parts: String): String {
        // Parts join with the platform separator, e.g. join("a", "b") gives a/b on Unix-like
        // systems.
        if (parts.isEmpty()) return ""
        return Path(parts.first(), *parts.drop(1).toTypedArray()).toString()
    }

    private fun createParentDirectories(path: Path) {
        path.parent?.let { SystemFileSystem.createDirectories(it) }
    }
}
