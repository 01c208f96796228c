package works.merc.keryx.app.ui.common

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The sheet shows whenever this is composed, so callers hide it by removing it from composition.
 */
@Composable
public fun KeryxAnchoredPanel(
    onDismissRequest: () -> Unit,
    alignment: Alignment = Alignment.TopStart,
    anchorOffsetY: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    // On Android the panel is shown as a bottom sheet; alignment and anchor offset are not used.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        sheetState = rememberModalBottomSheetState(),
    ) {
        content()
    }
}
