/*
 * Validates, builds, merges and finalizes SQLite transport files, and creates and recognizes
 * legacy stubs. Validation runs in order: a version gate, a column check against the expectations
 * registered for the file's own version, an in-place migration up to version 3, then value, meta,
 * coverage and key-closure checks. Every step opens its own connection, because migration writes
 * to the file between the read-only steps. Folding attaches an input as `src` to a version-3
 * accumulator and merges it in one transaction. Finalizing then extends the vector and drops
 * covered names that are old enough.
 */
package works.merc.keryx.app.platform

import works.merc.keryx.app.core.SchemaVersionException
import works.merc.keryx.app.domain.BaseCoverage
import works.merc.keryx.app.domain.DeltaExportSql
import works.merc.keryx.app.domain.MergeSchema
import works.merc.keryx.app.domain.ReduceSql
import works.merc.keryx.app.domain.SqliteFailureCategory
import works.merc.keryx.app.domain.SyncValidationSql
import works.merc.keryx.app.domain.TableSpec
import works.merc.keryx.app.domain.TransportFileKind
import works.merc.keryx.app.domain.TransportFileName
import works.merc.keryx.app.domain.TransportMeta
import works.merc.keryx.app.domain.TransportSchema
import works.merc.keryx.app.domain.TransportVector

// Transport-file operations backed by TransportConnection.
object TransportFiles {
    // Validate a transport file. Exceptions are reported as a verdict
    // instead of being thrown.
    fun validate(path: String, target: ValidationTarget): TransportValidation =
        try {
            // Any exception thrown by the steps below ends here and becomes a verdict, so callers
            // never see validation throw.
            validateUnchecked(path, target)
        } catch (e: Exception) {
            // Only failures SQLite classifies as CORRUPT become a Corrupt verdict. I/O, locking
            // and all other failures give Undetermined.
            when (TransportConnections.failureCategory(e)) {
                // Undecodable page content is the corruption verdict.
                SqliteFailureCategory.CORRUPT ->
                    TransportValidation.Corrupt("SQLite reports the file corrupt: ${e.message}")
                // Everything else is undetermined, never refused.
                else -> TransportValidation.Undetermined("validation failed: ${e.message}")
            }
        }

    /**
     * The first failing step returns its verdict. Each step opens a fresh connection because step
     * 3 may rewrite the file through a read-write connection.
     */
    private fun validateUnchecked(path: String, target: ValidationTarget): TransportValidation {
        // A missing or non-numeric user_version reads as 0.
        val version = TransportConnections.open(path, TransportOpenMode.READ_ONLY).use { userVersion(it) }

        val checkingTransport = target is ValidationTarget.Transport
        // Transport files are capped at 3, and pre-delta files at the local schema version. For
        // example, a PreDelta target with localSchemaVersion 5 and a file at version 6 returns
        // TooNew(6).
        val maxVersion = when (target) {
            is ValidationTarget.Transport -> 3L
            is ValidationTarget.PreDelta -> target.localSchemaVersion
        }
        // Step 1: version gate.
        if (version > maxVersion) {
            return TransportValidation.TooNew(version)
        }

        // Step 2: column comparison against the registered expectations.
        var expected = if (checkingTransport) {
            // Expectations are looked up by the file's own version, not by 3, so an older file is
            // judged against the layout it claims to have.
            TransportSchema.EXPECTED_TABLES[version]
        } else {
            MergeSchema.EXPECTED_TABLES[version]
        }
            ?: return TransportValidation.Undetermined("no expectation registered for version $version")
        // The column sets are read only for the tables the expectation names.
        val mismatch =
            TransportConnections.open(path, TransportOpenMode.READ_ONLY).use { connection ->
                SyncValidationSql.columnsProblem(expected, columnsOf(connection, expected), checkingTransport)
            }
        // A mismatch stops validation before any migration, so migrations run only on files whose
        // columns fit their declared version.
        if (mismatch != null) {
            return TransportValidation.Corrupt(mismatch)
        }

        // Step 3: older transport files migrate up to the current version first.
        if (checkingTransport && version < 3L) {
            // An older transport version with no registered path is Undetermined, not Corrupt.
            val migrations =
                TransportSchema.migrationPath(version)
                    ?: return TransportValidation.Undetermined("no transport migration from version $version")
            // This step rewrites the validated file in place. A non-null verdict from the
            // migration ends validation.
            migrate(path, migrations)?.let { return it }
            // After migration the value checks must use the version-3 layout, not the one that
            // matched in step 2.
            expected = TransportSchema.EXPECTED_TABLES.getValue(3L)
        }

        // Step 4: per-column value checks and key-closure.
        return TransportConnections.open(path, TransportOpenMode.READ_ONLY).use { connection ->
            checkValues(connection, expected, target)
        }
    }

    // Migrates the file in place within a single transaction; returns null
    // on success, otherwise the verdict for the failure.
    private fun migrate(path: String, migrations: List<TransportSchema.Migration>): TransportValidation? =
        try {
            // The statements run in list order. Each migration's own target version is written
            // after its statements, so user_version follows each step.
            TransportConnections.open(path, TransportOpenMode.READ_WRITE).use { connection ->
                connection.transaction {
                    for (migration in migrations) {
                        for (statement in migration.statements) {
                            connection.exec(statement)
                        }
                        connection.exec("PRAGMA user_version = ${migration.to}")
                    }
                }
            }
            null
        } catch (e: Exception) {
            // CORRUPT, CONSTRAINT and STATEMENT_ERROR count as faults in the file's content, so
            // they give Corrupt. Any other failure gives Undetermined.
            when (TransportConnections.failureCategory(e)) {
                SqliteFailureCategory.CORRUPT,
                SqliteFailureCategory.CONSTRAINT,
                SqliteFailureCategory.STATEMENT_ERROR,
                -> TransportValidation.Corrupt("migration failed: ${e.message}")
                else -> TransportValidation.Undetermined("migration failed: ${e.message}")
            }
        }

    /**
     * Runs the type checks, then (for transports) the meta and coverage checks, then the closure
     * checks. It returns the first problem found, or Valid.
     */
    private fun checkValues(
        connection: TransportConnection,
        tables: List<TableSpec>,
        target: ValidationTarget,
    ): TransportValidation {
        for (table in tables) {
            // The query's first row and first field name the offending column. An empty result
            // means the table passes.
            val column = connection.queryRows(SyncValidationSql.typeViolationQuery(table)).firstOrNull()?.firstOrNull()
            if (column != null) {
                // Reports only the first offending column of the first failing table.
                return TransportValidation.Corrupt("${table.name}.$column holds a value of the wrong type or range")
            }
        }

        if (target is ValidationTarget.Transport) {
            // NULL keys or values become empty strings. A repeated key keeps its last row, as
            // `associate` does.
            val meta =
                connection.queryRows("SELECT key, value FROM ks_meta")
                    .associate { (it[0] ?: "") to (it[1] ?: "") }
            SyncValidationSql.metaProblem(meta, target.name)?.let { return TransportValidation.Corrupt(it) }

            // The device values of the vector and the covered names go to `coverageProblem`
            // together with the transport's own name.
            val vector = connection.queryRows("SELECT device FROM ks_vector").map { it[0] ?: "" }
            val covered = connection.queryRows("SELECT name FROM ks_covered").map { it[0] ?: "" }
            SyncValidationSql.coverageProblem(target.name, vector, covered)
                ?.let { return TransportValidation.Corrupt(it) }
        }

        // Key-closure in SQL; transport files use their own set of closure checks.
        val checks =
            when (target) {
                is ValidationTarget.Transport -> SyncValidationSql.transportClosureChecks
                is ValidationTarget.PreDelta -> SyncValidationSql.closureChecks
            }
        // Each check query returns rows only for references that point nowhere, so any row at all
        // marks the file Corrupt.
        for (check in checks) {
            if (connection.queryRows(check.query).isNotEmpty()) {
                return TransportValidation.Corrupt("dangling reference: ${check.description}")
            }
        }
        return TransportValidation.Valid
    }

    // --- Assembly and fold-down ------------------------------------------------

    // Create a local, empty transport file: design, meta, version 3.
    fun createEmpty(path: String, meta: TransportMeta) {
        // Removing the file and its journal first means the CREATE connection starts from nothing.
        // A leftover journal could otherwise be applied to the new file.
        FileIO.delete(path)
        FileIO.delete(path + "-journal") // clear a stale rollback journal
        // The DDL, the meta rows and user_version 3 are all written inside one transaction.
        TransportConnections.open(path, TransportOpenMode.CREATE).use { connection ->
            connection.transaction {
                for (statement in TransportSchema.ddl) {
                    connection.exec(statement)
                }
                // Single quotes are doubled to stay inside the SQL literal. For example, O'Neil is
                // stored from 'O''Neil'.
                for ((key, value) in meta.rows) {
                    connection.exec(
                        "INSERT INTO ks_meta (key, value) VALUES " +
                            "('${key.replace("'", "''")}', '${value.replace("'", "''")}')",
                    )
                }
                connection.exec("PRAGMA user_version = 3")
            }
        }
    }

    // Fold one input file into a local accumulator file: reduce per [ReduceSql],
    // merge coverage, and (unless [extendVector] is off) extend the vector
    // per [TransportVector]. Both files must be current-version transport files.
    fun fold(accumulatorPath: String, inputPath: String, inputName: TransportFileName, extendVector: Boolean = true) {
        // The accumulator's version is checked before anything is attached or written.
        TransportConnections.open(accumulatorPath, TransportOpenMode.READ_WRITE).use { connection ->
            check(userVersion(connection) == 3L) {
                "The accumulator is not a current transport file"
            }
            // The input path is quoted the same way as the meta values. From here on, `src` names
            // the input and `main` names the accumulator.
            connection.exec("ATTACH DATABASE '${inputPath.replace("'", "''")}' AS src")
            // The input version check sits inside the try, so `src` is detached even when that
            // check fails.
            try {
                val attachedVersion =
                    connection.queryRows("PRAGMA src.user_version").firstOrNull()?.firstOrNull()?.toLongOrNull()
                check(attachedVersion == 3L) {
                    "The input is not a current transport file"
                }
                // Reduction, coverage merge, the input's own name and the vector extension commit
                // together or not at all.
                connection.transaction {
                    for (statement in ReduceSql.all) {
                        connection.exec(statement)
                    }
                    for (statement in ReduceSql.combineCoverage) {
                        connection.exec(statement)
                    }
                    // Add the input's own name coverage, keeping the earlier
                    // creation time on conflict.
                    if (inputName.kind == TransportFileKind.DELTA) {
                        // On conflict, a NULL on either side yields the other value, and otherwise
                        // the smaller wins. For example, a stored 100 and an incoming 80 give 80,
                        // and a stored NULL and an incoming 80 also give 80.
                        connection.exec(
                            "INSERT INTO main.ks_covered (name, created_at) VALUES " +
                                "('${inputName.fileName}', (SELECT CAST(value AS INTEGER) FROM src.ks_meta " +
                                "WHERE key = 'created_at')) ON CONFLICT(name) DO UPDATE SET created_at = " +
                                "CASE WHEN created_at IS NULL THEN excluded.created_at " +
                                "WHEN excluded.created_at IS NULL THEN created_at " +
                                "ELSE MIN(created_at, excluded.created_at) END",
                        )
                    }
                    // The extension runs after the coverage merge, so the input's own name is
                    // already in ks_covered when the vector is extended.
                    if (extendVector) {
                        extendVector(connection)
                    }
                }
            } finally {
                // `runCatching` keeps a failed DETACH from replacing an exception already thrown
                // in the try block.
                runCatching { connection.exec("DETACH DATABASE src") }
            }
        }
    }

    // Raise the accumulator's vector entries per [TransportVector.extend] over
    // the accumulator's covered names.
    private fun extendVector(connection: TransportConnection) {
        // A NULL device reads as an empty string, and a NULL or non-numeric seq reads as 0.
        val vector =
            connection.queryRows("SELECT device, seq FROM main.ks_vector")
                .associate { (it[0] ?: "") to (it[1]?.toLongOrNull() ?: 0L) }
        // Covered names that `TransportFileName.parse` cannot read are left out of the extension.
        val names =
            connection.queryRows("SELECT name FROM main.ks_covered")
                .mapNotNull { row -> row[0]?.let { TransportFileName.parse(it) } }
        // Only the entries whose value changed are written back.
        val result = TransportVector.extend(vector, names)
        for ((device, seq) in result) {
            if (vector[device] != seq) {
                // The device is checked with `isSyncId` before it is put into the SQL text
                // unquoted. A failed check throws and fails the surrounding transaction call.
                if (!TransportFileName.isSyncId(device)) {
                    error("Malformed device in ks_vector")
                }
                // The upsert keeps the larger seq, so a row is never lowered even if its stored
                // value differs from the map read earlier.
                connection.exec(
                    "INSERT INTO main.ks_vector (device, seq) VALUES ('$device', $seq) " +
                        "ON CONFLICT(device) DO UPDATE SET seq = MAX(seq, excluded.seq)",
                )
            }
        }
    }

    // Finalize a folded base: extend the vector by the credit-eligible covered
    // names, drop the names the extended vector covers, then run the platform
    // cleanup statements.
    fun finalizeBase(path: String) {
        // The base must already be at version 3. The extension, the name dropping and the cleanup
        // all run in one transaction.
        TransportConnections.open(path, TransportOpenMode.READ_WRITE).use { connection ->
            check(userVersion(connection) == 3L) {
                "The base is not a current transport file"
            }
            connection.transaction {
                // Without a numeric created_at in ks_meta, finalizing throws.
                val createdAt = createdAt(connection) ?: error("The base has no creation time")
                // Covered names at or before this point count as old enough. For example,
                // createdAt 1000000000000 gives horizonStart 999395200000.
                val horizonStart = createdAt - 604800000L

                val vector =
                    connection.queryRows("SELECT device, seq FROM main.ks_vector")
                        .associate { (it[0] ?: "") to (it[1]?.toLongOrNull() ?: 0L) }
                // Extension credits only names created at least 7 days before T —
                // read the stored creation times to tell them apart.
                val coverageRows = connection.queryRows("SELECT name, created_at FROM main.ks_covered")
                val coverage = coverageRows.mapNotNull { row -> row[0]?.let { TransportFileName.parse(it) } }
                // A NULL or non-numeric created_at reads as Long.MAX_VALUE, so such names never
                // earn credit.
                val creditEligible = coverageRows.filter { row ->
                    (row[1]?.toLongOrNull() ?: Long.MAX_VALUE) <= horizonStart
                }.mapNotNull { row -> row[0]?.let { TransportFileName.parse(it) } }
                // The extension is based only on credit-eligible names, unlike `fold`, which uses
                // every covered name.
                val extended = TransportVector.extend(vector, creditEligible)
                // Same rule as in `extendVector`: only changed entries are written, the device is
                // validated first, and the stored seq can only rise.
                for ((device, seq) in extended) {
                    if (vector[device] != seq) {
                        if (!TransportFileName.isSyncId(device)) error("Malformed device in ks_vector")
                        connection.exec(
                            "INSERT INTO main.ks_vector (device, seq) VALUES ('$device', $seq) " +
                                "ON CONFLICT(device) DO UPDATE SET seq = MAX(seq, excluded.seq)",
                        )
                    }
                }

                // Name dropping: covered at the extended vector, no two names
                // share a key, and creation at least 7 days before T.
                val createdByName =
                    coverageRows.mapNotNull { row ->
                        row[0]?.let { it to row[1]?.toLongOrNull() }
                    }.toMap()
                // Names that share the same device and number are grouped, so a shared key can be
                // detected and its names kept.
                val coveredNumbers = coverage.groupBy { it.device to it.number }
                for (name in coverage) {
                    // A name is kept when its number is above the extended seq or another name
                    // shares its key. For example, with extended[d] = 5, number 6 is kept, while
                    // number 4, with no duplicate and old enough, is deleted.
                    val beyondV =
                        name.number > (extended[name.device] ?: 0L) ||
                            coveredNumbers.getValue(name.device to name.number).size > 1
                    val createdAtStored = createdByName[name.fileName]
                    // A name with no stored creation time is never dropped.
                    val olderThanHorizon = createdAtStored != null && createdAtStored <= horizonStart
                    if (!beyondV && olderThanHorizon) {
                        connection.exec("DELETE FROM main.ks_covered WHERE name = '${name.fileName}'")
                    }
                }

                // The cleanup statements run last, inside the same transaction, after the vector
                // and coverage are settled.
                for (statement in DeltaExportSql.platformCleanupStatements) {
                    connection.exec(statement)
                }
            }
        }
    }

    // Read a base's coverage.
    fun readCoverage(path: String, name: TransportFileName): BaseCoverage =
        TransportConnections.open(path, TransportOpenMode.READ_ONLY).use { connection ->
            val createdAt = createdAt(connection) ?: 0L
            // A missing creation time reads as 0 here instead of failing, unlike in
            // `finalizeBase`.
            val vector =
                connection.queryRows("SELECT device, seq FROM ks_vector")
                    .associate { (it[0] ?: "") to (it[1]?.toLongOrNull() ?: 0L) }
            // Covered names with their stored creation times.
            val covered =
                connection.queryRows("SELECT name, created_at FROM ks_covered")
                    .mapNotNull { row -> row[0]?.let { it to row[1]?.toLongOrNull() } }
                    .toMap()
            // The file name comes from the caller's `name`, not from the file itself. Covered
            // entries keep NULL times as null.
            BaseCoverage(name.fileName, vector, covered, createdAt)
        }

    // Bring a transport copy up to the current schema version before the
    // merge reads it, walking the registered transport migrations.
    fun prepareForMerge(path: String) {
        // The version is read on a read-only connection first, so newer or current files are never
        // opened for writing.
        val version = TransportConnections.open(path, TransportOpenMode.READ_ONLY).use { userVersion(it) }
        if (version > 3L) {
            // Never rewrite a newer file.
            throw SchemaVersionException(3L, version)
        }
        // A current file is left untouched.
        if (version == 3L) return
        // A missing migration path throws here, whereas `validate` reports it as Undetermined.
        val migrations =
            TransportSchema.migrationPath(version)
                ?: error("No transport migration from version $version")
        // This runs the same loop as `migrate`, but any failure propagates to the caller instead
        // of becoming a verdict.
        TransportConnections.open(path, TransportOpenMode.READ_WRITE).use { connection ->
            connection.transaction {
                for (migration in migrations) {
                    for (statement in migration.statements) {
                        connection.exec(statement)
                    }
                    connection.exec("PRAGMA user_version = ${migration.to}")
                }
            }
        }
    }

    // Whether a file's column-set matches the current design — a pure check,
    // true = match, false = stale design, null = the file could not be read.
    fun schemaMatches(path: String): Boolean? =
        try {
            // The check always compares against version 3, whatever version the file reports, and
            // never migrates.
            val expected = TransportSchema.EXPECTED_TABLES.getValue(3L)
            TransportConnections.open(path, TransportOpenMode.READ_ONLY).use { connection ->
                SyncValidationSql.columnsProblem(expected, columnsOf(connection, expected), true) == null
            }
        } catch (_: Exception) {
            // Every exception, including a failure to open the file, maps to null.
            null
        }

    /**
     * Returns null when the created_at row is missing or not numeric, and callers decide the
     * fallback.
     */
    private fun createdAt(connection: TransportConnection): Long? =
        connection.queryRows("SELECT value FROM ks_meta WHERE key = 'created_at'")
            .firstOrNull()?.firstOrNull()?.toLongOrNull()

    // --- Legacy stubs ------------------------------------------------------------

    // Whether [path] is a legacy stub: legacy version 1000 and zero objects.
    fun isLegacyStub(path: String): Boolean =
        try {
            // Any exception while checking counts as not a stub.
            TransportConnections.open(path, TransportOpenMode.READ_ONLY).use { connection ->
                if (userVersion(connection) != 1000L) {
                    false
                } else {
                    // android_metadata is not counted as an object.
                    val objects = connection.queryRows(
                        "SELECT COUNT(*) FROM sqlite_master WHERE name <> 'android_metadata'")
                        .firstOrNull()?.firstOrNull()?.toLongOrNull()
                    // A NULL or non-numeric count is not equal to 0, so it also counts as not a
                    // stub.
                    objects == 0L
                }
            }
        } catch (_: Exception) {
            false
        }

    // Create a fresh empty stub at [path]: the legacy version, the platform
    // cleanup statements, nothing else.
    fun createLegacyStub(path: String) {
        // The delete order matches `createEmpty`. Unlike that method, these steps run outside an
        // explicit transaction.
        FileIO.delete(path)
        FileIO.delete(path + "-journal") // clear a stale rollback journal
        TransportConnections.open(path, TransportOpenMode.CREATE).use { connection ->
            connection.exec("PRAGMA user_version = 1000")
            for (statement in DeltaExportSql.platformCleanupStatements) {
                connection.exec(statement)
            }
        }
    }

    // --- Queries -------------------------------------------------------------------

    private fun userVersion(connection: TransportConnection): Long =
        connection.queryRows("PRAGMA user_version").firstOrNull()?.firstOrNull()?.toLongOrNull() ?: 0L

    /**
     * Each table maps to the second field of every row returned by its table-info query. Rows
     * without that field are skipped, and duplicate names collapse into the set.
     */
    private fun columnsOf(connection: TransportConnection, tables: List<TableSpec>): Map<String, Set<String>> =
        tables.associate { table ->
            table.name to
                connection.queryRows(SyncValidationSql.tableInfoQuery(table.name))
                    .mapNotNull { it.getOrNull(1) }
                    .toSet()
        }
}
