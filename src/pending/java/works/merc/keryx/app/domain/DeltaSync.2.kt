/*
 * Coordinates a sync against cloud storage by repeating attempts until one yields a result. Each
 * attempt gets its own LegacyHandoff, and any legacy file absorbed during it is discarded once the
 * attempt ends. Downloads tracks the temporary database files fetched during a sync so that all of
 * them can be deleted together.
 */
package works.merc.keryx.app.domain

import app.cash.sqldelight.db.SqlDriver
import works.merc.keryx.app.core.Clock
import works.merc.keryx.app.core.CloudStorageException
import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.Result
import works.merc.keryx.app.data.cloud.CloudStorage
import works.merc.keryx.app.data.local.FtsManager
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.platform.FileIO

class DeltaSync(
    private val driver: SqlDriver,
    private val db: KeryxDatabase,
    private val ftsManager: FtsManager,
    private val clock: Clock,
    private val localDbPath: String,
    /** Directory for transient downloads and temp databases. */
    private val tempDir: String,
    private val dataDir: String,
    private val syncCacheDir: String,
    private val newId: () -> String,
    private val compactionAllowed: suspend () -> Boolean,
    /** Phase sink: reports the current sync stage. See [SyncPhase]. */
    private val setPhase: (SyncPhase) -> Unit,
    private val publishIdRemaps: suspend () -> Unit = {},
) {

    private companion object {
        const val TAG = "Sync"

        /**
         * Matches whole transport names such as "pending-12.db.gz"; the number needs at least one
         * digit.
         */
        val PENDING_FILE_NAME = Regex("pending-\\d+\\.db\\.gz")

        val MERGED_TABLES = arrayOf(
            "folders", "feeds", "tags", "feed_tags",
            "articles", "global_settings", "feed_fetch_state",
        )

        /** Deletes a database file together with its `-journal` sidecar. */
        fun deleteDb(path: String) {
            FileIO.delete(path)
            FileIO.delete("$path-journal")
        }
    }

    /** Files downloaded this sync, keyed by transport file name; [deleteAll] removes them all. */
    private class Downloads(private val tempDir: String) {
        private val paths = mutableMapOf<String, String>()
        private var counter = 0 // keeps each download path unique

        /**
         * Returns null for a name that has not been recorded.
         */
        fun pathFor(name: TransportFileName): String? = paths[name.fileName]

        /** Allocates a unique temp path under [tempDir]. */
        fun newPath(): String = FileIO.join(tempDir, "ks-in-${counter++}.db")

        /**
         * Recording the same file name again replaces the earlier path.
         */
        fun record(name: TransportFileName, path: String) {
            paths[name.fileName] = path
        }

        fun deleteAll() {
            // The map is cleared after the files are deleted, so a second call deletes nothing.
            paths.values.forEach { deleteDb(it) }
            paths.clear()
        }
    }

    /** Carries a legacy file absorbed during one sync attempt, so it can be discarded afterwards. */
    private class LegacyHandoff {
        /**
         * Stays null unless the attempt absorbs a legacy file.
         */
        var absorbed: LegacyCloudFile.Absorbed? = null
    }

    var testHook: (suspend (SyncHookPoint, String) -> Unit)? = null

    // The hook is passed as a lambda instead of its current value, so a testHook assigned after
    // construction still reaches the legacy handler.
    private val legacy = LegacyCloudFile(
        db,
        clock,
        localDbPath,
        tempDir,
        setPhase,
        { merge: () -> Unit -> mergeAndRefresh(merge) },
        { testHook },
    )

    /**
     * Runs sync attempts until one produces a result; an attempt yields null when it has to be
     * retried. Gives up after three attempts.
     */
    suspend fun sync(
        cloud: CloudStorage,
        bulkTransferAllowed: suspend () -> Boolean = { true },
    ): Result<out SyncOutcome> {
        val maxAttempts = 3
        var attempt = 0
        while (attempt < maxAttempts) {
            // A fresh handoff per attempt keeps one attempt's absorbed file from leaking into the
            // next.
            val handoff = LegacyHandoff()
            try {
                val result = syncAttempt(cloud, handoff, bulkTransferAllowed)
                if (result != null) {
                    return result
                }
            } finally {
                // The finally block runs on return, on a null result and on a thrown exception, so
                // an absorbed file is always discarded; exceptions still propagate.
                handoff.absorbed?.let { legacy.discard(it) }
            }
            // With three null results, attempt goes 0, 1, 2, 3 and the loop ends.
            attempt++
        }
        Log.warn(TAG, "Sync failed after 3 attempts (the pointer kept changing)")
        return Result.Err(CloudStorageException("Sync failed after 3 retries"))
    }
}
