/*
 * Paging the reader between articles on touch devices: the navigation callbacks from the view
 * model, the swipe controller that moves the reader with the finger and turns the pager on release,
 * the gesture that feeds it, and the accessibility actions that page without a swipe.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.animation.core.animate
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.presentation.home.HomeViewModel
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.article_next
import works.merc.keryx.app.resources.article_prev

/** Share of the reader's width a drag must pass to turn the page. */
private const val SWIPE_COMMIT_FRACTION = 0.25f

/** How much of a drag toward a side without an article moves the reader. */
private const val SWIPE_EDGE_RESISTANCE = 0.3f

/** Moves the reader selection to the neighbouring articles, and tells whether there are any. */
class ArticleSwipeNavigation(
    val onSelectNext: () -> Unit,
    val onSelectPrevious: () -> Unit,
    val canSelectNext: () -> Boolean,
    val canSelectPrevious: () -> Boolean,
)

/** Paging over [vm]'s reader articles (the list, or the search results). */
@Composable
fun rememberArticleSwipeNavigation(vm: HomeViewModel): ArticleSwipeNavigation =
    remember(vm) {
        fun selectedIndex() = vm.currentArticles().indexOfFirst { it.id == vm.selectedArticleId.value }
        ArticleSwipeNavigation(
            onSelectNext = vm::selectNext,
            onSelectPrevious = vm::selectPrevious,
            canSelectNext = { selectedIndex().let { it >= 0 && it < vm.currentArticles().lastIndex } },
            canSelectPrevious = { selectedIndex() > 0 },
        )
    }

/**
 * Moves the reader sideways with a drag ([offset], in pixels) and, on release, either turns
 * [pagerState] to the neighbouring page or springs back.
 */
class ArticleSwipeController internal constructor(
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val flingVelocityPx: Float,
) {
    private val offsetState = mutableFloatStateOf(0f)
    private var settleJob: Job? = null
    internal var canSelectNext: () -> Boolean = { false }
    internal var canSelectPrevious: () -> Boolean = { false }

    /** The reader's horizontal shift; negative while the next article comes in. */
    val offset: State<Float> get() = offsetState

    /** The reader's width, which a page turn travels. */
    var widthPx by mutableFloatStateOf(0f)

    /** Moves the reader with the finger, held back toward a side that has no article. */
    fun dragBy(deltaPx: Float) {
        settleJob?.cancel()
        val moved = offsetState.floatValue + deltaPx
        val open = (moved < 0 && canSelectNext()) || (moved > 0 && canSelectPrevious())
        offsetState.floatValue = if (open) moved else offsetState.floatValue + deltaPx * SWIPE_EDGE_RESISTANCE
    }

    /** Ends a drag released at [velocityPx] (pixels per second, positive to the right). */
    fun release(velocityPx: Float) {
        val from = offsetState.floatValue
        val fling = abs(velocityPx) > flingVelocityPx && (velocityPx < 0) == (from < 0)
        val passed = abs(from) > widthPx * SWIPE_COMMIT_FRACTION || fling
        val step = when {
            from < 0 && passed && canSelectNext() -> 1
            from > 0 && passed && canSelectPrevious() -> -1
            else -> 0
        }
        val target = pagerState.currentPage + step
        settleJob = scope.launch {
            animate(from, if (target in 0 until pagerState.pageCount) -step * widthPx else 0f) { value, _ ->
                offsetState.floatValue = value
            }
            if (step != 0 && target in 0 until pagerState.pageCount) {
                pagerState.scrollToPage(target)
                offsetState.floatValue = 0f
            }
        }
    }

    /** Puts the reader back in place at once. */
    fun snapToRest() {
        settleJob?.cancel()
        offsetState.floatValue = 0f
    }
}

/** A swipe controller for [pagerState], allowed to page where the predicates say a neighbour exists. */
@Composable
fun rememberArticleSwipeController(
    pagerState: PagerState,
    canSelectNext: () -> Boolean,
    canSelectPrevious: () -> Boolean,
): ArticleSwipeController {
    val scope = rememberCoroutineScope()
    val flingVelocityPx = with(LocalDensity.current) { 400.dp.toPx() }
    return remember(pagerState, scope) { ArticleSwipeController(pagerState, scope, flingVelocityPx) }.also {
        it.canSelectNext = canSelectNext
        it.canSelectPrevious = canSelectPrevious
    }
}

/**
 * Feeds horizontal drags to [controller]. It looks at touches before the reader inside does, so a
 * web view gets vertical scrolls and taps while a sideways drag turns the page.
 */
fun Modifier.articleSwipeNavigation(controller: ArticleSwipeController): Modifier =
    pointerInput(controller) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val velocity = VelocityTracker()
            var totalX = 0f
            var totalY = 0f
            var dragging = false
            while (true) {
                val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull { it.id == down.id }
                if (change == null || !change.pressed) break
                val delta = change.positionChange()
                velocity.addPosition(change.uptimeMillis, change.position)
                if (!dragging) {
                    totalX += delta.x
                    totalY += delta.y
                    if (maxOf(abs(totalX), abs(totalY)) <= viewConfiguration.touchSlop) continue
                    if (abs(totalY) >= abs(totalX)) return@awaitEachGesture
                    dragging = true
                }
                change.consume()
                controller.dragBy(delta.x)
            }
            if (dragging) controller.release(velocity.calculateVelocity().x)
        }
    }

/** Offers "Next article" and "Previous article" to accessibility services, where a neighbour exists. */
@Composable
internal fun Modifier.articleSwipeAccessibilityActions(
    enabled: Boolean,
    canSelectNext: Boolean,
    canSelectPrevious: Boolean,
    onSelectNext: () -> Unit,
    onSelectPrevious: () -> Unit,
): Modifier {
    if (!enabled) return this
    val nextLabel = stringResource(Res.string.article_next)
    val previousLabel = stringResource(Res.string.article_prev)
    return semantics {
        customActions = listOfNotNull(
            CustomAccessibilityAction(nextLabel) { onSelectNext(); true }.takeIf { canSelectNext },
            CustomAccessibilityAction(previousLabel) { onSelectPrevious(); true }.takeIf { canSelectPrevious },
        )
    }
}
