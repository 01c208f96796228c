/*
 * Builds a new base snapshot by folding existing cloud bases and the deltas they do not yet cover
 * into one local database, then gzips and uploads it. Listing supplies the cloud names, Downloads
 * maps each fetched name to a local temp path, and buildBase drives fetching, folding, hashing,
 * compressing and uploading in that order. Any lost compaction permission or missing download
 * returns Ok(null) rather than an error, and the temp files are removed on every exit.
 */
package works.merc.keryx.app.domain

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SyncConflictException
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.platform.ContentDigest
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.Gzip
import works.merc.keryx.app.platform.TransportFiles

class DeltaSync(
  private val clock: Clock,
  private val tempDir: String,
  private val compactionAllowed: suspend () -> Boolean,
  private val setPhase: (SyncPhase) -> Unit,
) {
  /** テスト専用フック（既定 null）。 */
  private var testHook: (suspend (SyncHookPoint, String) -> Unit)? = null

  /** 既存の base と未収録の delta を新しい base に畳み込み、アップロードする。*/
  private suspend fun buildBase(
    cloud: CloudStorage,
    generation: String,
    self: String,
    inputBases: List<BaseCoverage>,
    listing: Listing,
    downloads: Downloads,
  ): Result<Pair<BaseCoverage, CloudFileEntry>?> {
    // Only deltas that no input base covers are bundled; when every delta is already covered, no
    // new base is built.
    val bundled = listing.deltaNames.filter { delta -> inputBases.none { it.covers(delta) } }
    if (bundled.isEmpty()) return Result.Ok(null)
    // The new number is one past this device's highest base in the listing, so own bases numbered
    // 3 and 5 give 6, and none gives 1.
    val number = (listing.bases.keys.filter { it.device == self }.maxOfOrNull { it.number } ?: 0L) + 1
    val tempBase = FileIO.join(tempDir, "ks-base.db")
    val tempGz = FileIO.join(tempDir, "ks-base.db.gz")
    try {
      setPhase(SyncPhase.PREPARING)
      val meta = TransportMeta(
        generation = generation,
        kind = TransportFileKind.BASE,
        device = self,
        number = number,
        createdAt = clock.nowMillis(),
      )
      TransportFiles.createEmpty(tempBase, meta)
      // 既存の base を先に新しい base へ畳み込む。
      inputBases.map { it.fileName }.forEach { base ->
        currentCoroutineContext().ensureActive()
        // Permission is rechecked before each base download, and returning Ok(null) abandons the
        // build quietly while finally still cleans up.
        if (!compactionAllowed()) return Result.Ok(null)
        when (val fetched = fetch(cloud, base, listing, downloads)) {
          is Result.Err -> return fetched
          is Result.Ok -> {
            if (fetched.value == null) return Result.Ok(null)
            setPhase(SyncPhase.PREPARING)
            // checkNotNull turns a missing recorded path for a fetched base into an exception
            // instead of a silent skip.
            TransportFiles.fold(tempBase, checkNotNull(downloads.pathFor(base)), base, stopOnLoss = false)
          }
        }
      }
      val fetchedDeltas = fetchDeltas(cloud, bundled, listing, downloads, { compactionAllowed() })
      when (fetchedDeltas) {
        is Result.Err -> return fetchedDeltas
        is Result.Ok -> {
          // A single delta with a null download abandons the whole build, so a base is only
          // finalized when every bundled delta was folded in.
          if (fetchedDeltas.value.any { (_, downloaded) -> downloaded == null }) return Result.Ok(null)
          setPhase(SyncPhase.PREPARING)
          fetchedDeltas.value.forEach { (name) ->
            currentCoroutineContext().ensureActive()
            TransportFiles.fold(tempBase, checkNotNull(downloads.pathFor(name)), name, stopOnLoss = false)
          }
          TransportFiles.finalizeBase(tempBase)
        }
      }
      val rawDigest = ContentDigest.sha256File(tempBase)
        ?: error("The new base cannot be read")
      // The digest is taken from the uncompressed base, and its first 12 characters, lowercased,
      // are passed to meta.fileName to form the new name.
      val sha = rawDigest.lowercase().take(12)
      val newName = meta.fileName(sha)
      val coverage = TransportFiles.readCoverage(tempBase, newName)
      Gzip.compressFile(tempBase, tempGz)
      // The reported size is that of the gzip file, falling back to 0 when its metadata cannot be
      // read.
      val size = SystemFileSystem.metadataOrNull(
        Path(tempGz),
      )?.size ?: 0L
      currentCoroutineContext().ensureActive()
      if (!compactionAllowed()) return Result.Ok(null)
      setPhase(SyncPhase.UPLOADING)
      testHook?.invoke(SyncHookPoint.BEFORE_BASE_UPLOAD, newName.fileName)
      // A SyncConflictException from create is not returned, so the build still reports the new
      // base and its coverage.
      when (val created = cloud.create("/" + newName.fileName, tempGz)) {
        is Result.Err -> if (created.exception !is SyncConflictException) {
          return created
        }
        is Result.Ok -> Unit
      }
      Log.info("Sync", "Folded ${bundled.size} deltas into base $newName")
      return Result.Ok(coverage to CloudFileEntry(newName.fileName, "", size))
    } finally {
      // Runs on success, on early Ok(null) returns, on errors and on cancellation alike.
      deleteDb(tempBase)
      FileIO.delete(tempGz)
    }
  }

  private companion object {
    /**
     * Also removes the -journal file that sits beside the database.
     */
    fun deleteDb(path: String) {
      FileIO.delete(path)
      FileIO.delete("$path-journal")
    }
  }

  /** ダウンロード済み db のパスを fileName で引くための表。*/
  private class Downloads(private val tempDir: String) {
    private var counter = 0
    private val paths = mutableMapOf<String, String>()
    fun pathFor(name: TransportFileName): String? = paths[name.fileName]
    /**
     * The counter makes every path from one instance distinct, giving ks-in-0.db, then ks-in-1.db.
     */
    fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")
    fun record(name: TransportFileName, path: String) { paths[name.fileName] = path }
    fun deleteAll() {
      // Only recorded paths are deleted, so a path from newPath that never reached record stays on
      // disk.
      for (path in paths.values) deleteDb(path)
      paths.clear()
    }
  }

  /** クラウド上の delta と base の一覧。*/
  private class Listing(
    val deltas: Map<TransportFileName, CloudFileEntry>,
    val bases: Map<TransportFileName, CloudFileEntry>,
  ) {
    /**
     * A mutable copy of the delta keys, so changes to it leave the deltas map untouched.
     */
    val deltaNames: MutableSet<TransportFileName> = deltas.keys.toMutableSet()
  }
}
