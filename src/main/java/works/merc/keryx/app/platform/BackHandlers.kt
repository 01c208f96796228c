/*
 * The system back button and the predictive back gesture, handed to Compose through the
 * activity's OnBackPressedDispatcher.
 */
package works.merc.keryx.app.platform

import androidx.activity.BackEventCompat
import androidx.compose.runtime.Composable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** One step of a back gesture: how far it has gone (0..1) and whether it began at the right edge. */
data class BackProgress(val progress: Float, val fromRightEdge: Boolean)

/** Runs [onBack] on a back press while [enabled]. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) =
    androidx.activity.compose.BackHandler(enabled, onBack)

/**
 * While [enabled], hands a back gesture to [onBack] as a flow of its progress: the flow completes
 * when the gesture commits and is cancelled when the user lets go without committing.
 */
@Composable
fun PredictiveBackHandler(enabled: Boolean = true, onBack: suspend (Flow<BackProgress>) -> Unit) =
    androidx.activity.compose.PredictiveBackHandler(enabled) { events ->
        onBack(events.map { BackProgress(it.progress, it.swipeEdge == BackEventCompat.EDGE_RIGHT) })
    }
