/*
 * Merges a second SQLite file into the local database by attaching it as cloud and running
 * caller-supplied SQL inside one transaction, then explains any failure. merge and mergeTransport
 * differ only in the supported version, the preparation step and the schema check, and both go
 * through mergeChecked. mergeChecked runs mergeUnclassified and hands every failure except
 * SchemaVersionException to classifyMergeFailure. A MainRuledOutVerdict is shared between the two:
 * the merge records, per throwable, whether the main database was ruled out, and the classifier
 * reads that back. The steps run in a fixed order: prepare the cloud file, open local, enable
 * foreign keys, attach, recheck the version, then run the statements under a savepoint inside a
 * transaction.
 */
package works.merc.keryx.app.platform

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.database.sqlite.SQLiteException

import androidx.sqlite.db.SupportSQLiteDatabase

import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import io.requery.android.database.sqlite.SQLiteDatabase

import works.merc.keryx.app.core.Log
import works.merc.keryx.app.core.SchemaVersionException
import works.merc.keryx.app.data.local.db.KeryxDatabase
import works.merc.keryx.app.domain.DeferredRerunOutcome
import works.merc.keryx.app.domain.ForeignKeyViolation
import works.merc.keryx.app.domain.KERYX_SCHEMA_CALLBACKS
import works.merc.keryx.app.domain.MainRuledOutVerdict
import works.merc.keryx.app.domain.MergeFailureClassifier
import works.merc.keryx.app.domain.MergeSchema
import works.merc.keryx.app.domain.SqliteFailureCategory

/**
 * Low-level database merge operations based on ATTACH DATABASE.
 *
 * ## Schema validation
 *
 * [validateSchema] checks that a database file contains all expected
 * columns of the expected tables for a given schema version.
 *
 * ## Schema migration
 *
 * If the cloud database is older than the local schema, [merge] migrates the
 * cloud file in place before running the merge statements. If the cloud
 * database is newer than local, a [SchemaVersionException] is thrown.
 */
object DatabaseMerger {

    private const val TAG = "DatabaseMerger"
    /**
     * One savepoint name is shared by the merge loop, mainRuledOut and
     * rerunWithDeferredForeignKeys, because each of them releases or reopens the same savepoint.
     */
    private const val MERGE_SAVEPOINT = "keryx_merge"
    private const val QUICK_CHECK_OK = "ok"

    /**
     * Merges [cloudDbPath] into [localDbPath] by attaching the cloud database
     * and running the provided SQL [mergeStatements] within a single
     * transaction against the local database.
     *
     * If the cloud file's schema version is older than [localSchemaVersion],
     * it is migrated in place to the local schema before it is attached.
     *
     * @param localDbPath filesystem path to the local database file.
     * @param cloudDbPath filesystem path to the cloud database file.
     * @param localSchemaVersion the local schema version (PRAGMA user_version).
     * @param mergeStatements the merge SQL statements.
     * @throws SchemaVersionException if the cloud schema is newer than local.
     */
    fun merge(
        localDbPath: String,
        cloudDbPath: String,
        localSchemaVersion: Long,
        mergeStatements: List<String>,
    ) = mergeChecked(
        localDbPath = localDbPath,
        cloudDbPath = cloudDbPath,
        supportedVersion = localSchemaVersion,
        mergeStatements = mergeStatements,
        migrateCloud = { path -> migrateCloudIfOlder(path, localSchemaVersion) },
        validateCloudSchema = { path -> validateSchema(path, localSchemaVersion) },
    )

    /**
     * [merge] for transports. The supported version is fixed at 3; the
     * transport is prepared by [TransportFiles.prepareForMerge] and its schema
     * is checked by [TransportFiles.schemaMatches].
     *
     * @param localDbPath filesystem path to the local database file.
     * @param transportPath filesystem path to the transport database file.
     * @param mergeStatements the merge SQL statements.
     * @throws SchemaVersionException if the transport's user_version is newer than 3.
     */
    fun mergeTransport(
        localDbPath: String,
        transportPath: String,
        mergeStatements: List<String>,
    ) = mergeChecked(
        localDbPath = localDbPath,
        cloudDbPath = transportPath,
        supportedVersion = 3L,
        mergeStatements = mergeStatements,
        migrateCloud = TransportFiles::prepareForMerge,
        validateCloudSchema = TransportFiles::schemaMatches,
    )

    /**
     * Runs the merge and turns any failure into its classified form. The verdict is created here
     * so that both the merge and the classifier use the same instance.
     */
    private fun mergeChecked(
        localDbPath: String,
        cloudDbPath: String,
        supportedVersion: Long,
        mergeStatements: List<String>,
        migrateCloud: (String) -> Unit,
        validateCloudSchema: (String) -> Boolean?,
    ) {
        // It is filled in by mergeUnclassified and queried below with the very throwable that
        // escaped, so a recorded result applies only to that exact failure.
        val verdict = MainRuledOutVerdict()
        try {
            mergeUnclassified(localDbPath, cloudDbPath, supportedVersion, mergeStatements, migrateCloud, verdict)
        } catch (e: SchemaVersionException) {
            // A version mismatch is rethrown as it is, so it never reaches the classifier.
            throw e
        } catch (t: Throwable) {
            // This throws either the classifier's cloud-incompatibility error or the original
            // throwable, unchanged.
            throw classifyMergeFailure(
                failure = t,
                cloudDbPath = cloudDbPath,
                validateCloudSchema = validateCloudSchema,
                mainRuledOut = verdict.mainRuledOutFor(t),
            )
        }
    }

    /**
     * Does the actual work and does no classification. It only records a main-database verdict for
     * a failure in cloud preparation or a constraint failure.
     */
    private fun mergeUnclassified(
        localDbPath: String,
        cloudDbPath: String,
        localSchemaVersion: Long,
        mergeStatements: List<String>,
        migrateCloud: (String) -> Unit,
        verdict: MainRuledOutVerdict,
    ) {
        // The cloud file is prepared before the local database is even opened, so a preparation
        // error leaves the local file untouched.
        try {
            migrateCloud(cloudDbPath)
        } catch (t: Throwable) {
            // No merge statement ran, so the main database is ruled out.
            verdict.record(t, true)
            throw t
        }

        // use closes the local handle after the DETACH in the inner finally block has run, on both
        // the success path and the failure path.
        SQLiteDatabase.openOrCreateDatabase(localDbPath, null, NoOpDatabaseErrorHandler).use { database ->
            database.execSQL("PRAGMA foreign_keys=ON")
            database.setBusyTimeout()

            // Quotes are doubled to form an SQL string literal. For example, a path a'b.db is
            // attached as 'a''b.db'.
            database.execSQL("ATTACH DATABASE '${cloudDbPath.replace("'", "''")}' AS cloud")
            try {
                // If the cursor has no row, the version is taken as 0.
                val cloudVersion = database.rawQuery("PRAGMA cloud.user_version", null).use {
                    if (it.moveToFirst()) it.getLong(0) else 0L
                }
                // The version is checked again on the attached file, so every migrateCloud
                // callback is backed by this check. For example, a user_version of 4 with a
                // supported version of 3 throws before any statement runs.
                if (cloudVersion > localSchemaVersion) {
                    throw SchemaVersionException(localSchemaVersion, cloudVersion)
                }

                // setTransactionSuccessful is reached only after every statement has run. On any
                // failure, endTransaction therefore rolls back, and the local file keeps its
                // earlier contents.
                database.beginTransaction()
                // Number of merge statements that completed before a failure.
                var executed = 0
                // This holds the merge failure so that the finally block can attach an
                // endTransaction error to it instead of replacing it.
                var failure: Throwable? = null
                try {
                    // The savepoint sits inside the transaction so that mainRuledOut can release
                    // it and the deferred rerun can reopen it, all without ending the outer
                    // transaction.
                    database.execSQL("SAVEPOINT $MERGE_SAVEPOINT")
                    for (statement in mergeStatements) {
                        database.execSQL(statement)
                        // This count is only incremented after a statement succeeds. If the third
                        // statement throws, executed is 2.
                        executed++
                    }
                    database.setTransactionSuccessful()
                } catch (t: Throwable) {
                    // A constraint failure is attributed while the merge transaction is still open.
                    if (t.failureCategory() == SqliteFailureCategory.CONSTRAINT) {
                        verdict.record(
                            t,
                            mainRuledOut(
                                database,
                                MergeFailureClassifier.remainingStatements(mergeStatements, executed),
                                t,
                            ),
                        )
                    }
                    // Only constraint failures get a verdict recorded. Any other failure is passed
                    // on with nothing recorded.
                    failure = t
                    throw t
                } finally {
                    // An endTransaction() failure is suppressed into the merge failure, if there is one.
                    val endFailure = runCatching { database.endTransaction() }.exceptionOrNull()
                    if (endFailure != null) {
                        // When there is no merge failure, an endTransaction error such as a failed
                        // commit is thrown on its own.
                        failure?.addSuppressed(endFailure) ?: throw endFailure
                    }
                }
            } finally {
                // Errors from DETACH are ignored so that they neither hide the merge failure nor
                // fail a merge that succeeded.
                runCatching { database.execSQL("DETACH DATABASE cloud") }
            }
        }
    }

    /** Turns a merge failure into the classifier's cloud-incompatibility error
     * when the failure is pinned on the cloud file; otherwise returns the
     * original failure. */
    private fun classifyMergeFailure(
        failure: Throwable,
        cloudDbPath: String,
        validateCloudSchema: (String) -> Boolean?,
        mainRuledOut: Boolean?,
    ): Throwable {
        // The category is captured inside let so that the log lines below can report it. A
        // non-SQLite failure leaves it null, and the failure is then returned silently.
        var category: SqliteFailureCategory? = null
        val classified = failure.failureCategory()?.let { found ->
            category = found
            // The schema check and the integrity check are passed as lambdas, so whether they open
            // the cloud file is left to the classifier.
            MergeFailureClassifier.classify(
                found,
                failure::class.simpleName ?: "SQLiteException",
                mainRuledOut,
                { validateCloudSchema(cloudDbPath) },
                { cloudIntegrityOk(cloudDbPath) },
            )
        }
        if (classified != null) {
            Log.warn(
                TAG,
                "${classified.message} (category=$category, exception=${failure::class.simpleName}): ${failure.message}",
            )
            return classified
        }
        // mainRuledOut is added to the log only for the two categories where a verdict can be
        // recorded.
        val ruledOutDetail = if (category == SqliteFailureCategory.CONSTRAINT || category == SqliteFailureCategory.CORRUPT) {
            ", mainRuledOut=$mainRuledOut"
        } else {
            ""
        }
        if (category == SqliteFailureCategory.CONSTRAINT ||
            category == SqliteFailureCategory.CORRUPT
        ) {
            Log.warn(
                TAG,
                "Merge failure not pinned on the cloud DB (category=$category, exception=${failure::class.simpleName}$ruledOutDetail): ${failure.message}",
            )
        }
        // The original throwable is returned unchanged, so the caller sees the same exception type
        // and stack trace.
        return failure
    }

    /** Maps SQLite exceptions to failure categories. A plain SQLiteException
     * is a statement-level error; other SQLiteException subclasses fall back
     * to OTHER. Non-SQLite failures have no category. */
    internal fun Throwable.failureCategory(): SqliteFailureCategory? = when {
        // Subclasses are tested before the exact-class test. For example, a disk I/O subclass of
        // SQLiteException becomes OTHER, and only a plain SQLiteException is STATEMENT_ERROR.
        this is SQLiteConstraintException -> SqliteFailureCategory.CONSTRAINT
        this is SQLiteDatabaseCorruptException -> SqliteFailureCategory.CORRUPT
        javaClass == SQLiteException::class.java -> SqliteFailureCategory.STATEMENT_ERROR
        this is SQLiteException -> SqliteFailureCategory.OTHER
        else -> null
    }

    /**
     * Asks [MergeFailureClassifier] whether the main database can be ruled out
     * as the cause of a constraint failure, then releases the merge savepoint.
     * Any error on the way is added to [failure] as suppressed and yields null.
     */
    private fun mainRuledOut(
        database: SQLiteDatabase,
        remainingStatements: List<String>,
        failure: Throwable,
    ): Boolean? {
        // If the classifier throws, the question counts as unanswered (null), and the error is
        // kept as a suppressed exception on the merge failure.
        val ruledOut = try {
            MergeFailureClassifier.mainRuledOut(
                null,
                { if (database.inTransaction()) foreignKeyViolations(database) else null },
                { rerunWithDeferredForeignKeys(database, remainingStatements, failure) },
            )
        } catch (t: Throwable) {
            failure.addSuppressed(t)
            null
        }
        // Release is attempted whether or not the classifier succeeded. If the release fails, the
        // result becomes null even when a verdict was computed.
        return try {
            database.execSQL("RELEASE $MERGE_SAVEPOINT")
            ruledOut
        } catch (t: Throwable) {
            failure.addSuppressed(t)
            null
        }
    }

    /**
     * Repeats the rest of the merge with foreign key checks postponed, on top of the statements
     * that already ran, and reports how the repeat ended. It runs inside the still-open outer
     * transaction, so the final rollback also undoes the repeat.
     */
    private fun rerunWithDeferredForeignKeys(
        database: SQLiteDatabase,
        remainingStatements: List<String>,
        failure: Throwable,
    ): DeferredRerunOutcome {
        // Releasing the savepoint and opening it again gives the rerun a fresh savepoint that
        // mainRuledOut can release afterwards.
        database.execSQL("RELEASE $MERGE_SAVEPOINT")
        database.execSQL("SAVEPOINT $MERGE_SAVEPOINT")
        database.execSQL("PRAGMA defer_foreign_keys=ON")
        try {
            for (statement in remainingStatements) database.execSQL(statement)
        } catch (t: Throwable) {
            if (t.failureCategory() == SqliteFailureCategory.CONSTRAINT) {
                // A constraint failure even with postponed foreign keys is returned as a result in
                // its own right, and nothing is added to the merge failure.
                return DeferredRerunOutcome.ConstraintFailed
            }
            // Any other failure here is no evidence either way.
            failure.addSuppressed(t)
            return DeferredRerunOutcome.Undetermined
        }
        // After a clean rerun, the violations that remain in main are those that postponed
        // checking let through.
        return DeferredRerunOutcome.Completed(foreignKeyViolations(database))
    }

    /** `PRAGMA main.foreign_key_check` snapshotted while the merge transaction
     * is still open. */
    private fun foreignKeyViolations(database: SQLiteDatabase): Set<ForeignKeyViolation> =
        database.rawQuery("PRAGMA main.foreign_key_check", null).use { cursor ->
            buildSet {
                // The columns are table, rowid (null for a WITHOUT ROWID table), parent table and
                // foreign key index. Identical rows collapse in the set.
                while (cursor.moveToNext()) {
                    add(
                        ForeignKeyViolation(
                            cursor.getString(0),
                            if (cursor.isNull(1)) null else cursor.getLong(1),
                            cursor.getString(2),
                            cursor.getLong(3),
                        ),
                    )
                }
            }
        }

    /** Runs `PRAGMA quick_check` on [dbPath]:
     *   - true  when the only row is "ok",
     *   - false on any other finding or when the engine reports corruption,
     *   - null  when the result is empty or the file can't be read. */
    private fun cloudIntegrityOk(dbPath: String): Boolean? = try {
        // The file is opened separately from the merge connection, so the check reads the cloud
        // file as it is on disk.
        SQLiteDatabase.openDatabase(dbPath, null, 2, NoOpDatabaseErrorHandler).use { db ->
            val rows = buildList {
                // A null cell is read as an empty string, so it counts as a finding, not as ok.
                db.rawQuery("PRAGMA quick_check", null).use { c ->
                    while (c.moveToNext()) add(c.getString(0).orEmpty())
                }
            }
            // quick_check normally returns a single "ok" row; anything else
            // is a finding. An empty result is treated as unknown.
            if (rows.isEmpty()) null else rows == listOf(QUICK_CHECK_OK)
        }
    } catch (e: SQLiteDatabaseCorruptException) {
        // Other throwables, which are not SQLiteException, are not caught here and reach the
        // classifier's caller.
        false
    } catch (t: SQLiteException) {
        // Unreadable for another reason: no verdict.
        null
    }

    /**
     * Checks [dbPath] schema against the expected table definitions for
     * [schemaVersion] in [MergeSchema.EXPECTED_SCHEMAS].
     *
     * @param dbPath path to the database to validate.
     * @param schemaVersion the version whose schema to check against.
     * @return `true` if every expected column is present, `false` on mismatch,
     *         or `null` when no expected schema is known for [schemaVersion]
     *         or the file can't be read.
     */
    fun validateSchema(dbPath: String, schemaVersion: Long): Boolean? {
        // If no schema is known for the version, the result is null and the file is never opened.
        val expectedTables = MergeSchema.EXPECTED_SCHEMAS[schemaVersion] ?: return null

        return try {
            SQLiteDatabase.openDatabase(dbPath, null, 2, NoOpDatabaseErrorHandler).use { db ->
                for ((table, expectedColumns) in expectedTables) {
                    // A missing table yields no rows, so any expected column for that table fails
                    // the check.
                    val actualColumns = db.rawQuery("PRAGMA table_info($table)", null).use { c ->
                        val colNameIdx = c.getColumnIndex("name")
                        buildSet {
                            // Names are lowercased on both sides, so the comparison ignores case.
                            // Extra columns and extra tables do not matter.
                            while (c.moveToNext()) add(c.getString(colNameIdx).lowercase())
                        }
                    }
                    val columnSatisfied = expectedColumns.all { it.lowercase() in actualColumns }
                    // This return leaves validateSchema directly from inside the inline use block,
                    // and the handle is still closed.
                    if (!columnSatisfied) return false
                }
                true
            }
        } catch (e: SQLiteException) {
            // the file could not be opened or read, let alone validated
            null
        }
    }

    /**
     * Reads the cloud file's user_version. A version newer than
     * [localSchemaVersion] throws [SchemaVersionException]; a version from 1
     * up to below [localSchemaVersion] is migrated in place with
     * [KeryxDatabase.Schema] and [KERYX_SCHEMA_CALLBACKS], and the file is
     * then stamped with [localSchemaVersion]. Version 0 is left as it is.
     */
    private fun migrateCloudIfOlder(cloudDbPath: String, localSchemaVersion: Long) {
        // The version is read on a short-lived handle that is closed before any migration, so the
        // migration gets its own connection.
        val cloudVersion = SQLiteDatabase.openDatabase(cloudDbPath, null, 2, NoOpDatabaseErrorHandler).use { it.userVersion() }
        if (cloudVersion > localSchemaVersion) { // the cloud belongs to a newer keryx
            throw SchemaVersionException(localSchemaVersion, cloudVersion)
        }
        // For example, a local version of 4 migrates cloud files at versions 1 to 3, while
        // versions 0 and 4 return here.
        if (cloudVersion < 1L || cloudVersion >= localSchemaVersion) {
            return // unversioned, or already current
        }
        // The same file is opened as a SupportSQLiteDatabase so that the SQLDelight driver can
        // wrap it.
        val db: SupportSQLiteDatabase = SQLiteDatabase.openDatabase(cloudDbPath, null, 2, NoOpDatabaseErrorHandler)
        val driver = AndroidSqliteDriver(db)
        try {
            KeryxDatabase.Schema.migrate(driver, cloudVersion, localSchemaVersion, *KERYX_SCHEMA_CALLBACKS)
            // The version stamp is written only after migrate returns, so a failed migration
            // leaves the old user_version in the file.
            driver.execute(null, "PRAGMA user_version=$localSchemaVersion;", 0)
        } finally {
            // The driver is closed even when the migration throws, and that exception then reaches
            // mergeUnclassified, which records the main database as ruled out.
            driver.close()
        }
    }
}
