package works.merc.keryx.app.domain

/** How the rest of a failed merge ended when run again with foreign key checks deferred. */
sealed interface DeferredRerunOutcome {
    /** A constraint failed even with deferred foreign keys. */
    data object ConstraintFailed : DeferredRerunOutcome

    /** Some other failure: no evidence either way. */
    data object Undetermined : DeferredRerunOutcome

    /** The rerun finished; [violationsAfter] are the foreign key violations left in main. */
    data class Completed(val violationsAfter: Set<ForeignKeyViolation>) : DeferredRerunOutcome
}
