package works.merc.keryx.app.ui.article

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.staticCompositionLocalOf

/** How far one keyboard scroll of the reader goes. */
enum class ArticleScrollUnit { Line, Page, Edge }

/**
 * Lets the keyboard scroll the Compose fallback reader: the active [ArticleContentView] attaches
 * its scroll state here, and the home screen's shortcuts call [scroll].
 */
class FallbackReaderScrollHost {
    private var scrollState: ScrollState? = null
    private var lineHeightPx = 0f
    private var viewportPx = 0

    internal fun attach(state: ScrollState, lineHeightPx: Float) {
        scrollState = state
        this.lineHeightPx = lineHeightPx
    }

    internal fun detach(state: ScrollState) {
        if (scrollState === state) scrollState = null
    }

    internal fun viewportChanged(heightPx: Int) {
        viewportPx = heightPx
    }

    /**
     * Scrolls the attached reader one [unit] toward the end ([direction] > 0) or the start; a
     * page keeps one line of the previous view in sight. Does nothing with no reader attached.
     */
    suspend fun scroll(direction: Int, unit: ArticleScrollUnit) {
        val state = scrollState ?: return
        when (unit) {
            ArticleScrollUnit.Line -> state.animateScrollBy(direction * lineHeightPx)
            ArticleScrollUnit.Page -> state.animateScrollBy(direction * (viewportPx - lineHeightPx).coerceAtLeast(lineHeightPx))
            ArticleScrollUnit.Edge -> state.animateScrollTo(if (direction < 0) 0 else state.maxValue)
        }
    }
}

/** The home screen's [FallbackReaderScrollHost]; null outside it. */
val LocalFallbackReaderScrollHost = staticCompositionLocalOf<FallbackReaderScrollHost?> { null }
