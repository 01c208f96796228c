/*
 * Decides whether a failing merge statement is blamed on the cloud database. The three steps chain
 * through their types: isForeignKeyFailure gives the Boolean? that mainRuledOut takes, and
 * mainRuledOut gives the verdict that classify takes. The callbacks are called lazily, each only
 * in the branch that needs it, so costly probes such as a deferred-FK rerun happen at most once
 * and only when needed.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.CloudDataIncompatibleException

/**
 * Pure decision rules for a failing merge statement: whether the failure is blamed on the cloud
 * data, and which statements still remain to run.
 */
internal object MergeFailureClassifier {
    // SQLite extended result codes for constraint failures. Plain SQLITE_CONSTRAINT (19) is not
    // mapped (see [isForeignKeyFailure]).
    private const val SQLITE_CONSTRAINT_UNIQUE = 2067
    /**
     * Each extended code is the base code 19 plus a sub-code shifted left by 8; for example 787 =
     * 19 + 3·256.
     */
    private const val SQLITE_CONSTRAINT_FOREIGNKEY = 787
    private const val SQLITE_CONSTRAINT_NOTNULL = 1299
    private const val SQLITE_CONSTRAINT_PRIMARYKEY = 1555

    /**
     * Returns the exception blaming the cloud DB for a failure of the given [category], or null
     * when the cloud DB is not (or cannot be) blamed.
     */
    fun classify(
        category: SqliteFailureCategory,
        errorCodeName: String,
        mainRuledOut: Boolean?,
        validateCloudSchema: () -> Boolean?,
        cloudIntegrityOk: () -> Boolean?,
    ): CloudDataIncompatibleException? = when (category) {
        // Only a verdict that is definitely true blames the cloud; an undetermined verdict (null)
        // leaves the cloud unblamed.
        SqliteFailureCategory.CONSTRAINT -> when (mainRuledOut) {
            true -> CloudDataIncompatibleException("Cloud DB unusable ($errorCodeName)")
            false, null -> null
        }
        // The integrity callback runs only for CORRUPT, and only an explicit false blames the
        // cloud, so an unknown result counts as no blame.
        SqliteFailureCategory.CORRUPT -> when (cloudIntegrityOk()) {
            false -> CloudDataIncompatibleException("Cloud DB unusable ($errorCodeName)")
            true, null -> null
        }
        // Schema validation is invoked only here, and a null result (could not validate) blames
        // nothing.
        SqliteFailureCategory.STATEMENT_ERROR -> when (validateCloudSchema()) {
            false -> CloudDataIncompatibleException("Cloud DB schema is incompatible")
            true, null -> null
        }
        SqliteFailureCategory.OTHER -> null
    }

    /**
     * Whether the main DB is ruled out as the cause of a constraint failure. A non-FK failure
     * rules main out directly. For an FK failure, the main DB's FK violations before the batch are
     * read; an unreadable set gives null, an empty set rules main out without a rerun. Otherwise
     * [rerunWithDeferredForeignKeys] is invoked once: a constraint failure rules main out, an
     * undetermined outcome gives null, and a completed rerun rules main out only if it produced
     * violations that were not there before.
     */
    fun mainRuledOut(
        isForeignKeyFailure: Boolean?,
        readViolationsBefore: () -> Set<ForeignKeyViolation>?,
        rerunWithDeferredForeignKeys: () -> DeferredRerunOutcome,
    ): Boolean? {
        // Only a definite false exits early here; a null from an unmapped code still goes through
        // the FK path below.
        if (isForeignKeyFailure == false) return true
        val before = readViolationsBefore()
        if (before == null) return null
        // No violations before the batch: main is ruled out without a rerun.
        if (before.isEmpty()) return true
        // Worked example: if before is {a} and the rerun ends with {a}, the set difference is
        // empty and the result is false; if it ends with {a, b}, {b} remains and the result is
        // true.
        return when (val outcome = rerunWithDeferredForeignKeys()) {
            DeferredRerunOutcome.ConstraintFailed -> true
            DeferredRerunOutcome.Undetermined -> null
            is DeferredRerunOutcome.Completed ->
                // Only violations new since before the batch count.
                (outcome.violationsAfter - before).isNotEmpty()
        }
    }

    /**
     * Whether an extended result code is a foreign key failure; null for codes that are not
     * mapped constraint failures.
     */
    fun isForeignKeyFailure(extendedResultCode: Int): Boolean? = when (extendedResultCode) {
        // For example, 787 maps to true, 1555 to false, and 19 to null, which mainRuledOut then
        // treats as a possible FK failure.
        SQLITE_CONSTRAINT_FOREIGNKEY -> true
        // Plain SQLITE_CONSTRAINT (19) falls through to null.
        SQLITE_CONSTRAINT_PRIMARYKEY, SQLITE_CONSTRAINT_UNIQUE, SQLITE_CONSTRAINT_NOTNULL -> false
        else -> null
    }

    /**
     * The statements that have not yet run: the failed statement and everything after it.
     */
    fun remainingStatements(mergeStatements: List<String>, failedIndex: Int): List<String> =
        mergeStatements.drop(failedIndex)
}
