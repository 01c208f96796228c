/*
 * Tracks one row's horizontal swipe. dragBy adds to the offset and triggers haptic feedback when
 * the offset crosses the threshold. freeze pins the shown actions, and springBack animates the
 * offset to zero and then clears them. Call arm at the start of each gesture to cancel any
 * spring-back still running.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.animation.core.animate
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs

/**
 * Per-row swipe gesture state: the live drag [offset], the [frozen] actions kept
 * while the row animates back, and the [springBack] job running that animation.
 */
internal class RowSwipeState {
    val offset = mutableFloatStateOf(0f)
    var frozen by mutableStateOf<SwipeShownState?>(null)
        private set

    /**
     * Only the latest animation is held, so arm can cancel it before it keeps writing offset
     * during a new drag.
     */
    private var springBack: Job? = null

    /** Re-arm for a fresh interaction so frozen actions from the last one never leak. */
    fun arm() {
        springBack?.cancel()
        springBack = null
        frozen = null
    }

    fun freeze(state: SwipeShownState) {
        frozen = state
    }

    /** Advance the drag and perform haptic feedback whenever the offset crosses [thresholdPx]. */
    fun dragBy(delta: Float, thresholdPx: Float, haptics: HapticFeedback) {
        val previous = offset.floatValue
        val next = previous + delta
        offset.floatValue = next
        // This fires on a crossing in either direction. With a threshold of 80, going from 70 to
        // 85 fires, 85 to 90 does not, and 90 to 75 fires again.
        if ((abs(previous) >= thresholdPx) != (abs(next) >= thresholdPx)) {
            haptics.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
        }
    }

    /**
     * Animate the row back to rest, then clear [frozen].
     */
    fun springBack(scope: CoroutineScope) {
        val from = offset.floatValue
        springBack = scope.launch {
            animate(from, 0f) { value, _ ->
                offset.floatValue = value
            }
            // This runs only after the animation finishes, so the actions stay visible while the
            // row slides back. If the job is cancelled, this line is skipped.
            frozen = null
        }
    }
}
