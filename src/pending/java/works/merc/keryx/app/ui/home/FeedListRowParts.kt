package works.merc.keryx.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import works.merc.keryx.app.platform.NativeMenuEntry
import works.merc.keryx.app.platform.NativeMenuItem
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.home_move_down
import works.merc.keryx.app.resources.home_move_up
import works.merc.keryx.app.ui.common.KeryxIcon
import works.merc.keryx.app.ui.common.KeryxIcons

/**
 * Applied as alpha only while the row is the drag source. Otherwise the modifier is returned
 * unchanged.
 */
private const val DRAG_SOURCE_PLACEHOLDER_ALPHA = 0.38f

/** Favicon, else a letter avatar. */
@Composable
internal fun FeedAvatar(
    title: String,
    faviconUrl: String?,
) {
    // A blank URL counts as absent, so it gets the letter avatar rather than a load attempt that
    // ends at the globe icon.
    if (!faviconUrl.isNullOrBlank()) {
        AsyncImage(
            model = faviconUrl,
            contentDescription = null,
            modifier = Modifier.size(FEED_LIST_MARKER_SLOT).clip(RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop,
            // The globe icon stands in when the favicon fails to load.
            error = painterResource(KeryxIcons.publicFilled),
        )
    } else {
        LetterAvatar(title)
    }
}

@Composable
private fun LetterAvatar(title: String) {
    // Trimming keeps leading spaces from becoming the letter, so "  news" shows "N". An empty or
    // all-blank title shows "?".
    val letter = title.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    Box(
        modifier =
            Modifier.size(FEED_LIST_MARKER_SLOT)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = letter,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Count label; takes the drop-target content colour when one applies, else onSurfaceVariant. */
@Composable
internal fun CountBadge(
    count: Long,
    selected: Boolean,
    focused: Boolean,
    isDropTarget: Boolean = false,
    isDragSource: Boolean = false,
    onContainerColor: Color = MaterialTheme.colorScheme.onSecondaryContainer,
) {
    Text(
        text = count.toString(),
        color =
            dropTargetContentColorOrNull(
                isDropTarget,
                selected,
                focused,
                onContainerColor,
                isDragSource,
            ) ?: MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Dims the drag source while [active]. */
internal fun Modifier.dragSourcePlaceholder(active: Boolean): Modifier =
    if (active) alpha(DRAG_SOURCE_PLACEHOLDER_ALPHA) else this

/** The drag grip icon. */
@Composable
internal fun DragHandle() {
    KeryxIcon(
        icon = KeryxIcons.dragHandle,
        contentDescription = null,
        modifier = Modifier.padding(start = 8.dp).size(24.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The reorder moves a row may offer: none unless [enabled], otherwise one per non-null handler,
 * so a list-end move stays absent rather than a dead entry.
 */
@Composable
internal fun reorderMoves(
    enabled: Boolean,
    onMoveUp: (() -> Unit)?,
    onMoveDown: (() -> Unit)?,
): List<ReorderMove> {
    // Returning before the label lookups means no strings are resolved for a row with no moves.
    // This covers a disabled row and one with neither handler, for example a single-item list.
    if (!enabled || (onMoveUp == null && onMoveDown == null)) return emptyList()
    val upLabel = stringResource(Res.string.home_move_up)
    val downLabel = stringResource(Res.string.home_move_down)
    return buildList {
        // Up is added before down, so both the menu and the accessibility actions list them in
        // that order.
        if (onMoveUp != null) add(ReorderMove(upLabel, onMoveUp))
        if (onMoveDown != null) add(ReorderMove(downLabel, onMoveDown))
    }
}

/** The move actions as accessibility custom actions. */
internal fun Modifier.reorderAccessibilityActions(moves: List<ReorderMove>): Modifier {
    // With no moves, the modifier is returned unchanged instead of adding a semantics block with
    // an empty action list.
    if (moves.isEmpty()) {
        return this
    }
    val actions =
        moves.map { move ->
            CustomAccessibilityAction(move.label) {
                move.run()
                // Returning true tells the accessibility service the action was handled.
                true
            }
        }
    return semantics {
        customActions = actions
    }
}

/** The move actions as menu entries. */
internal fun reorderMenuEntries(moves: List<ReorderMove>): List<NativeMenuEntry> =
    moves.map { move -> NativeMenuItem(move.label, onClick = move.run) }
