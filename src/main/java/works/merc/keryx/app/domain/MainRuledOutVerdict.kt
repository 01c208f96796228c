/*
 * Holds one failure and its verdict at a time: each record call overwrites both fields, so only
 * the latest failure can be looked up, and a recorded null verdict reads back the same as a miss.
 */
package works.merc.keryx.app.domain

/**
 * Remembers the main-ruled-out verdict for the last recorded failure, so a later probe of the
 * same failure can reuse it. Failures are matched by identity (`===`).
 */
internal class MainRuledOutVerdict {
    private var failure: Throwable? = null
    private var mainRuledOut: Boolean? = null

    fun record(failure: Throwable, mainRuledOut: Boolean?) {
        this.failure = failure
        this.mainRuledOut = mainRuledOut
    }

    /**
     * The recorded verdict when [failure] is the one recorded; null for any other.
     */
    fun mainRuledOutFor(failure: Throwable): Boolean? =
        if (failure === this.failure) mainRuledOut else null
}
