package works.merc.keryx.app.domain

/** The result of a sync cycle. */
sealed interface SyncOutcome {
    /** The cycle finished normally. */
    data object Completed : SyncOutcome

    /** The cycle was deferred for a bulk transfer at [stage]. */
    data class DeferredForBulkTransfer(val stage: DeferralStage) : SyncOutcome
}
