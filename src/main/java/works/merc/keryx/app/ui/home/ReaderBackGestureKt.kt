package works.merc.keryx.app.ui.home

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import works.merc.keryx.app.platform.BackProgress

/**
 * Duration shared by both commit and cancel settle animations.
 */
const val READER_BACK_SETTLE_MILLIS = 250

/** Fraction of the width the list is offset by at the start of the gesture. */
const val READER_BACK_LIST_PARALLAX_FRACTION = 0.3f

/**
 * Any non-Idle state, including a cancel settle, keeps the list drawn.
 */
val ReaderBackGesture.showsListBehind: Boolean get() = this !is ReaderBackGesture.Idle

/**
 * False only while a confirmed commit is settling.
 * Cancelled settles accept events like a fresh gesture.
 */
val ReaderBackGesture.acceptsNewGesture: Boolean
    get() = this !is ReaderBackGesture.Settling || !commit

/** Current progress; 0 at rest. */
val ReaderBackGesture.visualProgress: Float
    get() = when (this) {
        is ReaderBackGesture.Idle -> 0f
        is ReaderBackGesture.Tracking -> progress
        is ReaderBackGesture.Settling -> progress
    }

/** Edge the current gesture grabbed; false (left) when idle. */
val ReaderBackGesture.fromRightEdge: Boolean
    get() = when (this) {
        is ReaderBackGesture.Idle -> false
        is ReaderBackGesture.Tracking -> fromRightEdge
        is ReaderBackGesture.Settling -> fromRightEdge
    }

/** Starts or continues tracking, unless a commit is settling. */
fun ReaderBackGesture.onProgress(event: BackProgress): ReaderBackGesture =
    if (acceptsNewGesture) {
        // Clamped to 0..1. Replacing a cancelled Settling restarts tracking from the new finger
        // position mid-animation.
        ReaderBackGesture.Tracking(event.progress.coerceIn(0f, 1f), event.fromRightEdge)
    } else {
        // A committing settle keeps its state, so the finger no longer moves the reader.
        this
    }

/**
 * A release decides the gesture. While tracking it starts a commit or cancel settle.
 * A commit during a cancelled settle pops immediately; other releases while settling
 * are ignored. When idle, a commit pops immediately.
 */
fun ReaderBackGesture.onRelease(commit: Boolean): ReaderBackStep = when (this) {
    is ReaderBackGesture.Tracking -> if (commit) {
        // The settle starts from the last tracked progress, so the animation continues without a
        // jump.
        ReaderBackStep(ReaderBackGesture.Settling(true, fromRightEdge, progress), ReaderBackEffect.AnimateCommit)
    } else {
        // Same starting point as a commit; the settle then animates toward 0 instead of 1.
        ReaderBackStep(ReaderBackGesture.Settling(false, fromRightEdge, progress), ReaderBackEffect.AnimateCancel)
    }
    is ReaderBackGesture.Settling -> when {
        // A commit during a cancel settle skips the animation and pops at once. It returns to Idle
        // so later events start fresh.
        commit && !this.commit -> ReaderBackStep(ReaderBackGesture.Idle, ReaderBackEffect.PopNow)
        else -> ReaderBackStep(this, ReaderBackEffect.None)
    }
    else -> ReaderBackStep(this, if (commit) ReaderBackEffect.PopNow else ReaderBackEffect.None)
}

/** Every progress change during the settle animation. Ignored while tracking or idle. */
fun ReaderBackGesture.onSettleFrame(progress: Float): ReaderBackGesture =
    if (this is ReaderBackGesture.Settling) {
        // Commit flag and edge stay fixed; only progress follows the animation, clamped like
        // tracked progress.
        copy(progress = progress.coerceIn(0f, 1f))
    } else {
        // Frames arriving after Idle or during new tracking must not move the reader.
        this
    }

/** A settle animation reached its target; the gesture returns to [ReaderBackGesture.Idle]. */
fun ReaderBackGesture.onSettled(): ReaderBackGesture =
    if (this is ReaderBackGesture.Settling) ReaderBackGesture.Idle else this

/**
 * The reader's own offset during back, as a fraction: 0 at rest, positive for a
 * left-edge swipe and negative for a right-edge swipe.
 */
fun readerBackReaderOffset(progress: Float, fromRightEdge: Boolean): Float =
    (if (fromRightEdge) -1f else 1f) * progress.coerceIn(0f, 1f)

/**
 * The list's offset during back: the parallax fraction at progress 0, opposite in
 * direction to the reader, reaching 0 at full progress.
 */
fun readerBackListOffset(progress: Float, fromRightEdge: Boolean): Float =
    (if (fromRightEdge) 1f else -1f) *
        (1f - progress.coerceIn(0f, 1f)) *
        READER_BACK_LIST_PARALLAX_FRACTION

/** Animates from [from] to [to], reporting each frame to [onFrame]. */
internal suspend fun animateSettle(from: Float, to: Float, onFrame: (Float) -> Unit) {
    // Starts with zero velocity regardless of finger speed.
    animate(
        initialValue = from,
        targetValue = to,
        initialVelocity = 0f,
        animationSpec = tween(READER_BACK_SETTLE_MILLIS, easing = FastOutSlowInEasing),
    ) { progress, _ -> onFrame(progress) }
}

/** Drops the list refresh pulse while the list is shown behind the reader. */
fun readerBackListPulse(pulse: Int, listBehind: Boolean): Int = if (listBehind) 0 else pulse
