/*
 * Builds sync transport files by creating an empty file with its metadata, attaching source
 * databases under fixed aliases and running export SQL inside one transaction. exportDelta and
 * exportFull both go through writeTransportFile, which owns the connection, detaches aliases in
 * reverse order and deletes the destination and its journal whenever the write returns null or
 * throws. Each write ends with finish, which rejects dangling references, runs platform cleanup
 * and counts rows per table. copyForFullSend instead makes a plain VACUUM INTO copy of a live
 * database.
 */
package works.merc.keryx.app.platform

import works.merc.keryx.app.domain.DeltaExportSql
import works.merc.keryx.app.domain.TransportFileKind
import works.merc.keryx.app.domain.TransportFileName
import works.merc.keryx.app.domain.TransportMeta

/**
 * Writes delta and full transport files from a local database. Each file is built as a fresh
 * database at the destination path with its sources attached, and is removed again when the
 * write yields no result or fails.
 */
object DeltaExporter {

    /**
     * Exports [localDbPath]'s `sync_outbox` range into a new file at [destPath]. `null` when
     * the outbox is empty; the file at [destPath] is then removed.
     */
    fun exportDelta(localDbPath: String, destPath: String, meta: TransportMeta): DeltaExport? =
        exportDelta(localDbPath, destPath, meta, afterHighWaterMark = {})

    /**
     * [afterHighWaterMark] runs once the outbox high-water mark is known and before any
     * row transfers.
     */
    internal fun exportDelta(
        localDbPath: String,
        destPath: String,
        meta: TransportMeta,
        afterHighWaterMark: () -> Unit,
    ): DeltaExport? {
        // Rejects non-DELTA metadata with IllegalArgumentException before any file is created.
        require(meta.kind == TransportFileKind.DELTA) { "An ordinary delta must be a delta" }
        return writeTransportFile(
            destPath = destPath,
            meta = meta,
            attachments = listOf("src" to localDbPath),
        ) { conn ->
            val highWater = highWaterMark(conn) ?: return@writeTransportFile null
            // An empty outbox has already returned null from the write block, so
            // writeTransportFile deletes the file. Otherwise the hook runs inside the open
            // transaction, after the mark is read and before any row is copied.
            afterHighWaterMark()
            // Every delta statement is built from the same mark that was read above.
            for (statement in DeltaExportSql.deltaStatements(highWater)) conn.exec(statement)
            DeltaExport(highWater, finish(conn))
        }
    }

    /** A VACUUM INTO copy of the live database, replacing any file at [destPath]. */
    fun copyForFullSend(localDbPath: String, destPath: String) {
        // VACUUM INTO needs a target that is missing or empty, so any earlier file and its
        // rollback journal are removed first.
        FileIO.delete(destPath)
        FileIO.delete("$destPath-journal")
        TransportConnections.open(localDbPath, TransportOpenMode.READ_WRITE).use { conn ->
            conn.setBusyTimeout()
            conn.exec(DeltaExportSql.vacuumInto(destPath))
        }
    }

    /**
     * One file carrying [snapshotPath]'s sync state. [exceptPath], when given, is attached
     * as `ex` and selects the full statements' exception variant.
     *
     * [vector] is the sender's per-device frontier; every entry is written into the file's
     * `ks_vector` table.
     */
    fun exportFull(
        snapshotPath: String,
        destPath: String,
        meta: TransportMeta,
        exceptPath: String?,
        vector: Map<String, Long> = emptyMap(),
    ): FullExport {
        // Every entry is checked before any file is created: a device must pass isSyncId and seq
        // must be at least 1. An empty map writes no ks_vector rows.
        vector.forEach { (device, seq) ->
            require(TransportFileName.isSyncId(device) && seq >= 1L) { "Malformed vector" }
        }
        val attachments = buildList {
            add("src" to snapshotPath)
            if (exceptPath != null) add("ex" to exceptPath)
        }
        // The write block always returns a FullExport, so failures surface only as exceptions,
        // after the file has been deleted.
        return checkNotNull(
            writeTransportFile(destPath = destPath, meta = meta, attachments = attachments) { conn ->
                val highWater = highWaterMark(conn)
                // Unlike a delta, a full export goes ahead when the high-water mark is null. The
                // statement set depends only on whether ex is attached.
                for (statement in DeltaExportSql.fullStatements(exceptPath != null)) {
                    conn.exec(statement)
                }
                vector.forEach { (device, seq) ->
                    conn.exec("INSERT INTO $MAIN_DB.ks_vector (device, seq) VALUES ('$device', $seq)")
                }
                FullExport(highWater, finish(conn))
            },
        )
    }

    private fun <T> writeTransportFile(
        destPath: String,
        meta: TransportMeta,
        attachments: List<Pair<String, String>>,
        write: (TransportConnection) -> T?,
    ): T? {
        // Declared outside both try blocks so the outer finally can tell success from a null
        // result or a thrown exception.
        var result: T? = null
        try {
            TransportFiles.createEmpty(destPath, meta)
            TransportConnections.open(destPath, TransportOpenMode.READ_WRITE).use { conn ->
                conn.setBusyTimeout()
                // Only aliases whose ATTACH succeeded are recorded, so the finally block never
                // detaches one that was never attached.
                val attached = mutableListOf<String>()
                try {
                    for ((alias, path) in attachments) {
                        conn.exec(DeltaExportSql.attach(path, alias))
                        attached += alias
                    }
                    result = conn.transaction { write(conn) }
                } finally {
                    // Detach in reverse order, ignoring failures.
                    attached.asReversed().forEach {
                        // A failing detach is swallowed so it can't replace an exception from
                        // write or discard a produced result.
                        runCatching { conn.exec(DeltaExportSql.detach(it)) }
                    }
                }
            }
        } finally {
            // Covers both the empty case and any exception; an exception still propagates after
            // the files are deleted.
            if (result == null) {
                FileIO.delete(destPath)
                FileIO.delete("$destPath-journal")
            }
        }
        return result
    }

    /** Integrity routine: closure check, platform cleanup, per-table counts. */
    private fun finish(conn: TransportConnection): Map<String, Long> {
        for (check in DeltaExportSql.closureChecks) {
            // Any row returned by a closure query fails the export with IllegalStateException, and
            // writeTransportFile then deletes the file.
            check(conn.queryRows(check.query).isEmpty()) {
                "The exported file would hold a dangling reference (${check.description})"
            }
        }
        for (statement in DeltaExportSql.platformCleanupStatements) conn.exec(statement)
        // Each count is the first cell of the first row; no row or a non-numeric cell is recorded
        // as 0.
        return DeltaExportSql.tableNames.associateWith { table ->
            conn.queryRows(DeltaExportSql.countQuery(table)).firstOrNull()
                ?.firstOrNull()?.toLongOrNull() ?: 0L
        }
    }

    /** Highest `seq` in the attached source's outbox, or `null` when the outbox is empty. */
    private fun highWaterMark(conn: TransportConnection): Long? =
        conn.queryRows("SELECT MAX(seq) FROM src.sync_outbox").firstOrNull()?.firstOrNull()?.toLong()

    /** Waits up to five seconds on a locked database instead of failing at once. */
    private fun TransportConnection.setBusyTimeout() {
        queryRows("PRAGMA busy_timeout = 5000")
    }

    private const val MAIN_DB = "main"
}
