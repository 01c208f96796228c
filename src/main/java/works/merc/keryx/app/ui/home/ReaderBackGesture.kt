package works.merc.keryx.app.ui.home

/** Where the predictive-back gesture currently is. */
sealed interface ReaderBackGesture {
    /** No gesture — the reader sits at rest. */
    data object Idle : ReaderBackGesture

    /** The system gesture is in flight; [progress] follows the finger. */
    data class Tracking(val progress: Float, val fromRightEdge: Boolean) : ReaderBackGesture

    /**
     * The gesture has been released and [progress] is animating to 1 (committing)
     * or 0 (cancelling). While a commit settles, new progress events are ignored;
     * once settled the gesture returns to [Idle] (see [onSettled]).
     */
    data class Settling(val commit: Boolean, val fromRightEdge: Boolean, val progress: Float) : ReaderBackGesture
}
