package works.merc.keryx.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Renders [visible] as either the full dual-pane row or the one-pane-at-a-time stack,
 * wrapping every pane body in [paneState]'s `SaveableStateProvider(pane)` so state saved
 * inside a pane survives the pane being popped off. Pure layout: each pane body comes in
 * as a lambda.
 *
 * [listBehind] keeps the article list composed at an offset under the reader for the
 * swipe back (see `readerBackListOffset`): in the dual-pane row it affects nothing (both
 * panes show side by side either way). [backGesture] is read in the offset lambda so the
 * in-progress drag animates layout-only (no recomposition per frame). Defaults preserve
 * the plain "one pane at a time" stack for callers that don't use the overlay.
 */
@Suppress("ViewModelForwarding")
@Composable
internal fun NarrowPaneRow(
    visible: List<HomePane>,
    availableWidth: Dp,
    modifier: Modifier = Modifier,
    paneState: SaveableStateHolder = rememberSaveableStateHolder(),
    listBehind: Boolean = false,
    backGesture: () -> ReaderBackGesture = { ReaderBackGesture.Idle },
    pane: @Composable (pane: HomePane, modifier: Modifier) -> Unit,
) {
    // Any two or more panes take the row, which always shows both list and detail. With an empty
    // list, the Box composes nothing.
    if (visible.size > 1) {
        // `availableWidth` is passed through to `dualPaneArticleListWidth`.
        Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            paneState.SaveableStateProvider(HomePane.ArticleList) {
                pane(
                    HomePane.ArticleList,
                    Modifier.width(dualPaneArticleListWidth(availableWidth)),
                )
            }
            paneState.SaveableStateProvider(HomePane.ArticleDetail) {
                // Takes whatever width the fixed-width list leaves.
                pane(HomePane.ArticleDetail, Modifier.weight(1f))
            }
        }
    } else {
        Box(modifier, contentAlignment = Alignment.TopStart) {
            val detailVisible = HomePane.ArticleDetail in visible
            // The list is drawn behind the reader only while the reader is shown and
            // `listBehind` is set.
            val offsetList = detailVisible && listBehind
            // The list must come first here; putting it after the reader would paint the list over
            // the reader during a swipe.
            if (HomePane.ArticleList in visible || offsetList) {
                val listModifier =
                    if (offsetList) {
                        Modifier.fillMaxSize().offset {
                            // Layout-phase lambda reading the gesture — recomposition-free
                            // per frame.
                            val g = backGesture()
                            // The helper's fraction is scaled by the full width in pixels. For
                            // example, 0.25 at 360dp and density 2 gives 180px.
                            IntOffset(
                                (
                                    readerBackListOffset(g.visualProgress, g.fromRightEdge) *
                                        availableWidth.toPx()
                                ).roundToInt(),
                                0,
                            )
                        }
                    } else {
                        Modifier.fillMaxSize()
                    }
                // Same key as the dual-pane row, so list state carries across a switch between the
                // row and the stack.
                paneState.SaveableStateProvider(HomePane.ArticleList) {
                    pane(HomePane.ArticleList, listModifier)
                }
            }
            // Composed after the list so the reader draws on top of it in the Box. Its offset
            // follows the gesture even when listBehind is false, so the reader still slides.
            if (detailVisible) {
                val detailModifier =
                    Modifier.fillMaxSize().offset {
                        val g = backGesture()
                        IntOffset(
                            (
                                readerBackReaderOffset(g.visualProgress, g.fromRightEdge) *
                                    availableWidth.toPx()
                            ).roundToInt(),
                            0,
                        )
                    }
                paneState.SaveableStateProvider(HomePane.ArticleDetail) {
                    pane(HomePane.ArticleDetail, detailModifier)
                }
            }
        }
    }
}
