/*
 * Supplies the Android actual implementations of the row shape and row selection colors. Both read
 * the current MaterialTheme, so each call follows the active theme.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape

/**
 * Android row shape. A [ListRowKind.NavItem] inside the feed-list drawer is drawn as a
 * [CircleShape]; every other row uses the Material 3 `large` corner.
 */
@Composable
fun listRowShape(kind: ListRowKind): Shape = when (kind) {
    // The drawer flag is read at composition time, so the same nav row is fully rounded only
    // inside the drawer and otherwise matches list rows.
    ListRowKind.NavItem -> if (LocalFeedListInDrawer.current) CircleShape else MaterialTheme.shapes.large
    ListRowKind.ListItem -> MaterialTheme.shapes.large
}

/**
 * Android selection colors: the secondary container as the selected background, its
 * on-color as the selected content, and a [PaneFocusIndication.Ring] in the secondary color.
 */
@Composable
fun rowSelectionColors(): RowSelectionColors = RowSelectionColors(
    selectedBackground = MaterialTheme.colorScheme.secondaryContainer,
    selectedContent = MaterialTheme.colorScheme.onSecondaryContainer,
    paneFocus = PaneFocusIndication.Ring(MaterialTheme.colorScheme.secondary),
)
