/*
 * Implements CloudStorage in memory for sync tests. It keeps each path's bytes with a revision
 * string that each write renews. Uploads with an expected revision and creates on an existing path
 * return SyncConflictException. beforeCreate lets a test run code just before one create, so that
 * a competing write lands first. The other operations always return Ok, except download of a
 * missing path.
 */
package works.merc.keryx.app.domain

import java.io.File
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudFileMeta
import works.merc.keryx.app.data.cloud.CloudStorage

/** A cloud store held in memory: files by path, each with a revision that every write renews. */
class MemoryCloud : CloudStorage {
    /**
     * Path to file bytes and current revision.
     */
    private val files = mutableMapOf<String, Pair<ByteArray, String>>()
    /**
     * One counter for the whole store, so revisions are unique across paths.
     */
    private var writes = 0

    /** Runs once before the next create of its path, as another device writing at that moment. */
    var beforeCreate: Pair<String, suspend () -> Unit>? = null

    /**
     * Paths keep their leading slash here, unlike the names list returns.
     */
    val paths: Set<String> get() = files.keys

    override suspend fun authenticate(): Result<Unit> = Result.Ok(Unit)

    /**
     * Prefixes match the path without its leading slash, so "ks-" matches "/ks-a.db.gz".
     */
    override suspend fun list(prefix: String): Result<List<CloudFileEntry>> = Result.Ok(
        files.filterKeys { it.removePrefix("/").startsWith(prefix) }
            .map { (path, file) -> CloudFileEntry(path.removePrefix("/"), file.second, file.first.size.toLong()) },
    )

    override suspend fun metadata(path: String): Result<CloudFileMeta?> =
        Result.Ok(files[path]?.let { CloudFileMeta(it.second) })

    override suspend fun download(path: String, destPath: String): Result<CloudFileMeta> {
        val file = files[path] ?: return Result.Err(CloudStorageException("No $path"))
        File(destPath).writeBytes(file.first)
        return Result.Ok(CloudFileMeta(file.second))
    }

    override suspend fun rename(from: String, to: String): Result<Unit> {
        // Moves bytes and revision unchanged and replaces any file at the target. A missing source
        // is a no-op that still returns Ok.
        files.remove(from)?.let { files[to] = it }
        return Result.Ok(Unit)
    }

    override suspend fun upload(path: String, sourcePath: String, expectedRev: String?): Result<CloudFileMeta> {
        // A null expectedRev overwrites unconditionally. A non-null one must equal the current
        // revision, so it conflicts when the file is missing.
        if (expectedRev != null && files[path]?.second != expectedRev) return Result.Err(SyncConflictException())
        return write(path, sourcePath)
    }

    override suspend fun create(path: String, sourcePath: String): Result<CloudFileMeta> {
        // Cleared before running, so the hook fires once. If it writes the same path, this create
        // then conflicts.
        beforeCreate?.takeIf { it.first == path }?.let { beforeCreate = null; it.second() }
        if (path in files) return Result.Err(SyncConflictException())
        return write(path, sourcePath)
    }

    override suspend fun delete(path: String): Result<Unit> {
        files.remove(path)
        return Result.Ok(Unit)
    }

    private fun write(path: String, sourcePath: String): Result<CloudFileMeta> {
        // The third write in a store, whatever its path, gets revision r3.
        val rev = "r${++writes}"
        files[path] = File(sourcePath).readBytes() to rev
        return Result.Ok(CloudFileMeta(rev))
    }
}
