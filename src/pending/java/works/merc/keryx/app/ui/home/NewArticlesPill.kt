package works.merc.keryx.app.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.pluralStringResource
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_new_articles
import works.merc.keryx.app.ui.common.FlatTonalButton
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons

/**
 * Grace period before showing, so a count that drops back to zero within this window never shows
 * the pill.
 */
private const val NEW_ARTICLES_PILL_SHOW_DELAY_MS: Long = 200L

/**
 * Floating pill announcing that [count] new articles are available.
 * Tapping the pill fires [onClick].
 *
 * The pill fades in [showDelayMillis] after [count] becomes positive and
 * fades out when [count] drops to zero; it is not composed at all while
 * fully transparent. It is rendered as a flat tonal button.
 */
@Composable
fun NewArticlesPill(
    count: Int,
    up: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDelayMillis: Long = NEW_ARTICLES_PILL_SHOW_DELAY_MS,
) {
    val visible: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Keyed on count, so each change cancels any pending delay and restarts. A new positive count
    // leaves an already visible pill shown, and zero hides it with no delay.
    LaunchedEffect(count) {
        if (count <= 0) {
            visible.value = false
            return@LaunchedEffect
        }

        delay(showDelayMillis)
        visible.value = true
    }

    val targetAlpha: Float = if (visible.value) 1f else 0f
    val animatedAlpha: Float by animateFloatAsState(
        targetValue = targetAlpha,
    )
    // Leaving it out of composition at zero alpha keeps an invisible pill from taking taps or
    // focus.
    if (animatedAlpha <= 0f) return

    // The polite live region lets screen readers announce count changes without interrupting.
    FlatTonalButton(
        onClick = onClick,
        modifier = modifier
            .graphicsLayer { alpha = animatedAlpha }
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, and the text carries the meaning.
            KeryxIcon(
                icon = if (up) KeryxIcons.arrowUpward else KeryxIcons.arrowDownward,
                contentDescription = null,
                modifier = Modifier.padding(end = 4.dp),
            )
            Text(
                text = pluralStringResource(
                    resource = Res.plurals.home_new_articles,
                    quantity = count,
                    count,
                ),
            )
        }
    }
}
