package works.merc.keryx.app.platform

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable

// On Android a scroll indicator overlay is drawn instead of a desktop scrollbar.
@Composable
fun BoxScope.VerticalScrollbarIfNeeded(
    scrollState: ScrollState,
) = ScrollIndicatorOverlay(
    scrollState,
    { 0f },
    { 0f },
)

// The list's content padding is passed along so the indicator skips it.
@Composable
fun BoxScope.VerticalScrollbarIfNeeded(
    listState: LazyListState,
) = ScrollIndicatorOverlay(
    listState,
    { listState.layoutInfo.beforeContentPadding.toFloat() },
    { listState.layoutInfo.afterContentPadding.toFloat() },
)
