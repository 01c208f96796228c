/*
 * Restores a saved scroll fraction by moving through three phases. A document is bound via
 * documentReplaced, which arms Pending when the offer's key matches. documentFinished turns
 * Pending into Applying, or into Idle when no growth reapply is wanted. Applying lasts until the
 * settle-window deadline and is expired lazily by any call that passes a time at or past it. The
 * phase, documentKey and lastFraction are shared by every method, so documentReplaced must precede
 * documentFinished for a restoration to happen.
 */
package works.merc.keryx.app.presentation.article

/**
 * Tracks the reader's scroll position as a fraction of the document height and restores it
 * across document replacements, reloads and content growing after load.
 *
 * The logic is a pure state machine driven by explicit millisecond instants, so it can be
 * exercised without a WebView or a device.
 */
class ReaderScrollRestoration(restored: SavedReaderScroll? = null) {
    /** A restored position waiting for its document to be bound. */
    private var offer: SavedReaderScroll? =
        restored?.takeIf { restorableScrollFraction(it.fraction) != null }

    /**
     * Stays null until the first documentReplaced, so saved returns the offer until then.
     */
    private var documentKey: String? = null

    private var phase: Phase = Phase.Idle

    /** The last restorable fraction, from a scroll or from a restoration being armed. */
    var lastFraction: Double? = null
        private set

    /** The position to persist: the current document and fraction when both are known, otherwise
     * the pending offer. */
    val saved: SavedReaderScroll?
        get() = lastFraction?.let { fraction ->
            documentKey?.let { key -> SavedReaderScroll(documentKey = key, fraction = fraction) }
        } ?: offer

    /**
     * The document changed. Arms a restoration when the pending offer belongs to [key]; a
     * repeated key is ignored.
     */
    fun documentReplaced(key: String) {
        if (key == documentKey) return
        documentKey = key
        val offered = offer
        // Example: offer ("a", 0.4) then documentReplaced("b") leaves lastFraction null and the
        // phase Idle with the offer kept; a later documentReplaced("a") arms Pending(0.4).
        lastFraction =
            offered?.takeIf { it.documentKey == key }?.let { restorableScrollFraction(it.fraction) }
        // The offer is cleared only once it is consumed, so a non-matching document leaves it for
        // a later return to its key.
        if (lastFraction != null) offer = null
        phase = lastFraction?.let { Phase.Pending(it) } ?: Phase.Idle
    }

    /** A reload is about to fire. Re-arms restoration of the last known fraction, since
     * documentReplaced ignores an unchanged key. */
    fun reloadStarted() {
        // With no restorable fraction known, a reload disarms instead of keeping any earlier
        // phase.
        phase = lastFraction?.let { Phase.Pending(it) } ?: Phase.Idle
    }

    /**
     * Records a scroll and returns the fraction to persist (0.0 when nothing is restorable), or
     * null while a restoration is in progress or the fraction is not finite.
     */
    fun scrolled(fraction: Double, nowMillis: Long): Double? {
        expireIfDue(nowMillis)
        // Scrolls in any phase but Idle are dropped without touching lastFraction, so an armed
        // target is not overwritten.
        if (phase != Phase.Idle || !fraction.isFinite()) return null
        val restorable = restorableScrollFraction(fraction)
        lastFraction = restorable
        // Example: -0.2 clears lastFraction and returns 0.0, while 1.5 is stored and returned as
        // 1.0.
        return restorable ?: 0.0
    }

    /**
     * The document is readable. Returns the pending target to apply, and when [reapplyOnGrowth]
     * is set keeps reapplying it on content growth for the settle window.
     */
    fun documentFinished(nowMillis: Long, reapplyOnGrowth: Boolean): Double? {
        // Returns null in Applying, so a repeated call during the window does not restart the
        // deadline.
        val target = (phase as? Phase.Pending)?.target ?: return null
        phase = if (reapplyOnGrowth) {
            // Example: a now of 10_000 gives a deadline of 13_000. contentResized still returns
            // the target at 12_999 but returns null at 13_000, because expiry uses >=.
            Phase.Applying(target, deadlineMillis = nowMillis + READER_SCROLL_SETTLE_WINDOW_MS)
        } else {
            Phase.Idle
        }
        return target
    }

    /** Call on every documentHeight change. Returns the fraction to (re)apply, or null when no
     * restoration is being applied or its window has closed. */
    fun contentResized(nowMillis: Long): Double? {
        expireIfDue(nowMillis)
        return when (val current = phase) {
            is Phase.Applying -> current.target
            is Phase.Pending, Phase.Idle -> null
        }
    }

    /** Whether a restoration is pending or still within its settle window. */
    fun isRestoring(nowMillis: Long): Boolean {
        expireIfDue(nowMillis)
        return phase != Phase.Idle
    }

    /**
     * The user has the scroll now: drops any restoration in progress along with the pending
     * offer.
     */
    fun userInteracted() {
        phase = Phase.Idle
        // With the offer gone, a later documentReplaced for its key restores nothing.
        offer = null
    }

    private fun expireIfDue(nowMillis: Long) {
        // Only Applying carries a deadline; Pending waits indefinitely for documentFinished.
        val applying = phase as? Phase.Applying ?: return
        if (nowMillis >= applying.deadlineMillis) phase = Phase.Idle
    }

    private sealed interface Phase {
        /** Armed: waiting for the document to become readable. */
        data class Pending(val target: Double) : Phase

        /** Reapplying the target on content growth until the deadline. */
        data class Applying(val target: Double, val deadlineMillis: Long) : Phase

        /** No restoration in progress. */
        data object Idle : Phase
    }
}
