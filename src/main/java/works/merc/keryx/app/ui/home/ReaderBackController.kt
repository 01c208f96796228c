package works.merc.keryx.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import works.merc.keryx.app.platform.BackProgress

/**
 * Drives the reader's predictive-back gesture: follows the progress flow, and on release settles
 * the reader off screen and runs [onBack] (a completed flow) or back into place (a cancelled one).
 * [gesture] is Compose state, so the panes redraw as it moves.
 */
class ReaderBackController(
    private val scope: CoroutineScope,
    private val onBack: () -> Unit,
) {
    var gesture: ReaderBackGesture by mutableStateOf(ReaderBackGesture.Idle)
        private set

    /** Follows one back gesture until it commits (the flow completes) or is cancelled. */
    suspend fun handle(flow: Flow<BackProgress>) {
        try {
            flow.collect { gesture = gesture.onProgress(it) }
        } catch (e: CancellationException) {
            release(commit = false)
            throw e
        }
        release(commit = true)
    }

    private fun release(commit: Boolean) {
        val step = gesture.onRelease(commit)
        gesture = step.state
        when (step.effect) {
            ReaderBackEffect.None -> Unit
            ReaderBackEffect.PopNow -> onBack()
            ReaderBackEffect.AnimateCommit -> settle(to = 1f, then = onBack)
            ReaderBackEffect.AnimateCancel -> settle(to = 0f, then = {})
        }
    }

    private fun settle(to: Float, then: () -> Unit) {
        scope.launch {
            animateSettle(gesture.visualProgress, to) { gesture = gesture.onSettleFrame(it) }
            // The pane pops while the reader is still off screen, then the gesture rests.
            then()
            gesture = gesture.onSettled()
        }
    }
}
