/*
 * Downloads a cloud transport file, unpacks and validates it, and folds verified data into the
 * local database. A download goes to a partial path, moves into the cache once complete, and is
 * unpacked to a plaintext file whose verdict becomes a Fetched outcome. A verified accumulator is
 * merged with one ordered batch of statements that brackets the merge in a sync_merging row,
 * records applied names and per-device cursors, and marks the index pending. mergeAndRefresh turns
 * merge failures into Result.Err, publishes id remaps, notifies listeners, then finishes indexing.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.SqlDriver
import java.util.concurrent.CancellationException
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import works.merc.keryx.app.core.CloudDataIncompatibleException
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.KeryxException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.core.SchemaVersionException
import works.merc.keryx.app.data.cloud.CloudFileEntry
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.platform.DatabaseMerger
import works.merc.keryx.app.platform.FileIO
import works.merc.keryx.app.platform.TransportFiles
import works.merc.keryx.app.platform.TransportValidation
import works.merc.keryx.app.platform.ValidationTarget

// This file shows one part of the DeltaSync class: the download-and-validate step for a
// cloud delta or base file, the merge of downloaded transport data into the local database,
// and the merge wrapper that publishes results and finishes indexing. Members used here
// but declared elsewhere in the class:
// private fun unpackAndCheck(gz: String, plain: String, name: TransportFileName): String
// private suspend fun publishIdRemapsAfterCommit()
// private suspend fun finishIndexing(): Result<Unit>
// private fun cachedPath(name: TransportFileName): String
// private fun evictCached(name: TransportFileName)
// interface Fetched
class DeltaSync(
	private val driver: SqlDriver,
	private val localDbPath: String,
	private val syncCacheDir: String,
	private val setPhase: (SyncPhase) -> Unit,
) {
	/** The cloud's delta and base entries, by name */
	private class Listing(
		val deltas: Map<TransportFileName, CloudFileEntry>,
		val bases: Map<TransportFileName, CloudFileEntry>,
	) {
		/**
		 * A separate set built from the delta keys, not a live view of the map.
		 */
		val deltaNames: Set<TransportFileName> = deltas.keys.toMutableSet()
	}

	/**
	 * Download [name] into the cache, unpack it to [plain] and validate it. A file that fails
	 * its integrity check is evicted and downloaded once more before giving up; a failed
	 * download reads as gone when the cloud no longer has the file.
	 */
	private suspend fun downloadAndValidateUnchecked(
		cloud: CloudStorage,
		name: TransportFileName,
		listing: Listing,
		plain: String,
		part: String,
		setPhase: (SyncPhase) -> Unit,
	): Fetched {
		// Keeps the text unpackAndCheck returned, so the final error can quote the last attempt.
		var unpacked = ""
		// Only an integrity-check failure loops; every other outcome returns from inside the first
		// pass.
		repeat(2) { attempt ->
			setPhase(SyncPhase.DOWNLOADING)
			SystemFileSystem.createDirectories(Path(syncCacheDir))
			// A delta entry wins over a base entry of the same name; a name in neither map is
			// downloaded by path.
			val entry = listing.deltas[name] ?: listing.bases[name]
			val downloaded = if (entry != null) cloud.downloadListed(entry, part)
			else cloud.download("/" + name.fileName, part)
			// The partial file is removed, then metadata separates a deleted file (Ok with null,
			// read as Gone) from other failures, which return the download's error.
			if (downloaded is Result.Err) {
				FileIO.delete(part)
				val remote = cloud.metadata("/" + name.fileName)
				if (remote is Result.Ok && remote.value == null) {
					Log.info("Sync", "Sync: $name is listed but no longer exists")
					return Fetched.Gone
				}
				Log.error("Sync", "Sync: download of $name failed: ${downloaded.exception.message}")
				return Fetched.Failed(downloaded)
			}
			val cached = cachedPath(name)
			// The cache path only ever receives a finished download.
			SystemFileSystem.atomicMove(Path(part), Path(cached))

			setPhase(SyncPhase.MERGING)
			unpacked = unpackAndCheck(cached, plain, name)
			// Only this branch validates and returns; any other text from unpackAndCheck falls
			// through to cleanup and another attempt.
			if (unpacked.isEmpty()) {
				val verdict = TransportFiles.validate(plain, ValidationTarget.Transport(name))
				// A file that is not valid is evicted so a later sync downloads it afresh.
				if (verdict != TransportValidation.Valid) {
					evictCached(name)
				}
				return when (verdict) {
					TransportValidation.Valid ->
						Fetched.Valid(plain, TransportFiles.readCoverage(plain, name))
					is TransportValidation.Corrupt -> {
						Log.warn("Sync", "Cloud file $name is corrupt: ${verdict.reason}")
						Fetched.Failed(
							Result.Err(CloudDataIncompatibleException("Cloud file is corrupt")),
						)
					}
					is TransportValidation.Undetermined -> {
						Log.warn("Sync", "Cloud file $name could not be validated: ${verdict.reason}")
						Fetched.Failed(
							Result.Err(CloudStorageException("Cloud file could not be validated")),
						)
					}
					is TransportValidation.TooNew ->
						Fetched.Failed(Result.Err(SchemaVersionException(3L, verdict.version)))
				}
			}
			// Plaintext, journal and cached copy are cleared so the next attempt starts from a
			// fresh download.
			deleteDb(plain)
			evictCached(name)
			Log.warn("Sync", "Cloud file $name failed its integrity check (attempt ${attempt + 1}): $unpacked")
		}
		// Both downloads failed their integrity check
		return Fetched.Failed(Result.Err(CloudDataIncompatibleException("Cloud file is corrupt: $unpacked")))
	}

	/** Fold one verified accumulator into the database: its rows, and everything else it holds */
	private suspend fun mergeFolded(accumulator: String, merged: List<String>, cursorUpdates: Map<String, Long>): Result<Unit> {
		// These statements are passed in this order, so the sync_merging row is inserted first and
		// deleted last.
		val statements = buildList {
			// Opens the merge scope
			add("INSERT INTO main.sync_merging (flag) VALUES (1)")
			addAll(MergeSql.transport)
			// distinct avoids duplicate inserts, and INSERT OR IGNORE skips names already
			// recorded.
			for (name in merged.distinct()) {
				// Names and devices are spliced into SQL text; a malformed one throws here, before
				// mergeAndRefresh, so its catch never sees it.
				check(TransportFileName.parse(name) != null) { "Malformed name" }
				add("INSERT OR IGNORE INTO main.sync_applied (name) VALUES ('$name')")
			}
			for ((device, seq) in cursorUpdates) {
				// The upsert keeps the larger sequence: stored 7 with update 5 stays 7, update 9
				// becomes 9.
				check(TransportFileName.isSyncId(device)) { "Malformed device" }
				add(
					"INSERT INTO main.sync_cursor (device, seq) VALUES ('$device', $seq)" +
						" ON CONFLICT(device) DO UPDATE SET seq = MAX(seq, excluded.seq)",
				)
			}
			// Marks the index as behind the merged rows
			add(
				"INSERT OR REPLACE INTO main.sync_state (key, value) VALUES ('sync_index_pending', '1')",
			)
			// Closes the merge scope
			add("DELETE FROM main.sync_merging")
		}
		return mergeAndRefresh { DatabaseMerger.mergeTransport(localDbPath, accumulator, statements) }
	}

	/** Run [merge], publish its id remaps, and let the index catch up; log and pass a failure through */
	private suspend fun mergeAndRefresh(merge: () -> Unit): Result<Unit> {
		// This is the class's setPhase, not the parameter passed to the download method.
		setPhase(SyncPhase.MERGING)
		try {
			merge()
		} catch (e: KeryxException) {
			// Known failures abort the merge and are passed on
			if (e is SchemaVersionException) {
				Log.warn(
					"Sync",
					"Merge aborted: cloud version ${e.cloudVersion} is newer " +
						"than ${e.localVersion}",
				)
			} else {
				Log.warn("Sync", "Merge aborted: ${e.message}")
			}
			// Known failures are returned unchanged, keeping their specific type for the caller.
			return Result.Err(e)
		} catch (e: CancellationException) {
			// Rethrown so cancellation is not swallowed by the catch-all below.
			throw e
		} catch (e: Throwable) {
			Log.error("Sync", "Merge failed", e)
			return Result.Err(CloudStorageException("Merge failed: ${e.message}"))
		}
		// Listeners hear of the merged tables whether or not publishing the id remaps succeeds
		try {
			// If publishing throws, listeners are still notified, the exception propagates, and
			// indexing is skipped.
			publishIdRemapsAfterCommit()
		} finally {
			driver.notifyListeners(*MERGED_TABLES)
		}
		// The merge's overall result is whatever finishing the index returns.
		return finishIndexing()
	}

	private companion object {
		/** Tables a merge can change, for listener notification */
		val MERGED_TABLES = arrayOf("folders", "feeds", "tags", "feed_tags", "articles", "global_settings", "feed_fetch_state")

		/** A plaintext database and the journal file SQLite leaves beside it */
		fun deleteDb(path: String) {
			FileIO.delete(path)
			// The journal is removed alongside the database so a later open does not pair it with
			// another file.
			FileIO.delete("$path-journal")
		}
	}
}
