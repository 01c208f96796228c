/*
 * Declares the operations a cloud backend offers, each suspending and reporting failure through
 * Result rather than throwing. Entries from list feed downloadListed, which by default rebuilds a
 * root path from the entry name. A revision returned by metadata, download, upload or create can
 * be passed back as expectedRev to make a later upload conditional.
 */
package works.merc.keryx.app.data.cloud

import works.merc.keryx.app.core.Result

/**
 * A cloud backend.
 */
interface CloudStorage {
    suspend fun authenticate(): Result<Unit>
    /**
     * The default downloadListed turns each entry into a slash followed by its name, so an entry
     * named a.json is fetched from /a.json.
     */
    suspend fun list(prefix: String): Result<List<CloudFileEntry>>
    /**
     * The returned rev is the value that upload's expectedRev is checked against; Ok(null) when
     * no object exists at [path].
     */
    suspend fun metadata(path: String): Result<CloudFileMeta?>
    /**
     * Downloads the remote object at [path] to the local file [destPath].
     */
    suspend fun download(path: String, destPath: String): Result<CloudFileMeta>

    /**
     * Downloads an entry returned by [list]. The default delegates to the
     * path-based [download] with the entry's name under the root.
     */
    suspend fun downloadListed(entry: CloudFileEntry, destPath: String): Result<CloudFileMeta> =
        download("/${entry.name}", destPath)

    /**
     * Renames/moves [from] to [to].
     */
    suspend fun rename(from: String, to: String): Result<Unit>

    /**
     * Uploads the local file [sourcePath] to [path]. When [expectedRev] is
     * non-null the remote write is conditional: the upload fails rather than
     * overwriting if the remote object's current revision differs. A null
     * [expectedRev] means "create or unconditionally overwrite".
     */
    suspend fun upload(path: String, sourcePath: String, expectedRev: String? = null): Result<CloudFileMeta>

    /** Creates a new remote object at [path] from the local file [sourcePath]. */
    suspend fun create(path: String, sourcePath: String): Result<CloudFileMeta>

    suspend fun delete(path: String): Result<Unit>
}
