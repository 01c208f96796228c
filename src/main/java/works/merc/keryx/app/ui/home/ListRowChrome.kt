package works.merc.keryx.app.ui.home

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import works.merc.keryx.app.platform.isTouchPrimary

/** Thickness of the guide drawn between adjacent rows. */
internal val LIST_ROW_GUIDE_THICKNESS = 2.dp

/** Clearance kept between a row surface and the guide beside it. */
internal val LIST_ROW_GUIDE_CLEARANCE = 1.dp

/**
 * Each row claims its clearance plus half the guide, so two neighbours leave 4 dp: 1 dp clearance,
 * the 2 dp guide, then 1 dp clearance.
 */
internal val LIST_ROW_VERTICAL_MARGIN = LIST_ROW_GUIDE_CLEARANCE +
    LIST_ROW_GUIDE_THICKNESS / 2f     // 2 dp row separation = rule centre + clearance

/** `true` while the feed list is shown inside the drawer; `false` by default. */
internal val LocalFeedListInDrawer = staticCompositionLocalOf { false }

/** Thickness of the pressed-row outline. */
val ROW_OUTLINE_WIDTH = 2.dp

/** Duration of the ripple's programmatic press hold. */
private const val RETURN_RIPPLE_PRESS_HOLD_MS = 220L

/**
 * Play a pulse ripple as a programmatic press held for [RETURN_RIPPLE_PRESS_HOLD_MS], then
 * released. If cancelled mid-hold, the press is cancelled instead and the cancellation rethrown.
 */
suspend fun MutableInteractionSource.playPulseRipple() {
    // Release and Cancel must name this same Press instance, or the indication keeps treating it
    // as still pressed.
    val hold = PressInteraction.Press(Offset.Zero)
    emit(hold)
    // On the JVM the coroutine CancellationException is this same class, so a cancel during delay
    // lands in this catch.
    try {
        delay(RETURN_RIPPLE_PRESS_HOLD_MS)
        emit(PressInteraction.Release(hold))
    } catch (failure: CancellationException) {
        // Finish the press even though this coroutine is being cancelled.
        withContext(NonCancellable) { emit(PressInteraction.Cancel(hold)) }
        // Rethrow so the cancellation still reaches the caller instead of ending normally.
        throw failure
    }
}

/** Plays [playPulseRipple] on each [ripplePulse] change (0 = initial = no-op). */
@Composable
fun PulseRippleEffect(ripplePulse: Int, interactionSource: MutableInteractionSource) {
    // A new ripplePulse cancels the running pulse, which then takes the Cancel path, before the
    // next one starts. Leaving composition cancels it the same way.
    LaunchedEffect(ripplePulse) {
        if (ripplePulse != 0) interactionSource.playPulseRipple()
    }
}

/**
 * Horizontal margin shared by hover / selected surfaces and their rows: 12 dp on touch,
 * 8 dp otherwise.
 */
fun listRowHorizontalMargin(isTouchPrimary: Boolean = isTouchPrimary()): Dp {
    return if (isTouchPrimary) 12.dp else 8.dp
}

/** Minimum row height: 56 dp on touch, no minimum otherwise. */
fun listRowMinHeight(isTouchPrimary: Boolean = isTouchPrimary()): Dp {
    return if (isTouchPrimary) 56.dp else 0.dp
}

/** The leading edge of a list row. */
val FEED_LIST_ROW_START_PADDING = 8.dp

/** Chevron slot for expand/collapse disclosures. */
internal val EXPAND_CHEVRON_SLOT = 20.dp

/** Gap between the chevron button and its positional guide. */
val CHEVRON_MARKER_GAP = 4.dp

/** Shared horizontal guide-column slot used by nested feed-list rows and group guides. */
val FEED_LIST_MARKER_SLOT: Dp = 18.dp

/** Minimum size of a touch target. */
val TOUCH_TARGET_MIN_SIZE = 48.dp

/**
 * Lays the element out at exactly [width] x [height], measuring its content without minimum
 * constraints and centring it in that box.
 */
fun Modifier.layoutAs(
    width: Dp,
    height: Dp,
): Modifier = layout { measurable, constraints ->
    val child = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // The fixed box ignores the incoming constraints. For example, a 48 dp box around a 20 dp icon
    // leaves 14 dp on each side.
    val boxWidth = width.roundToPx()
    val boxHeight = height.roundToPx()
    layout(boxWidth, boxHeight) {
        // Offsets go negative when the child is larger than the box, so the child overflows evenly
        // on both sides. Integer division drops the odd pixel: a 5 px surplus puts 2 px before the
        // child and 3 px after it.
        child.place(
            (boxWidth - child.width) / 2,
            (boxHeight - child.height) / 2,
        )
    }
}

/**
 * Makes the row selectable as a tab without taking focus; no indication is drawn here.
 */
fun Modifier.listRowClickable(
    interactionSource: MutableInteractionSource,
    selected: Boolean,
    onClick: () -> Unit,
): Modifier = focusProperties { canFocus = false }
    .selectable(
        selected = selected,
        interactionSource = interactionSource,
        indication = null,
        role = Role.Tab,
        onClick = onClick,
    )

/**
 * The row surface box: horizontal margin from [listRowHorizontalMargin], vertical margin from
 * [LIST_ROW_VERTICAL_MARGIN] (plus [extraBottomMargin] at the bottom), clipped to the kind's
 * [listRowShape] and filled with [background], followed by [outline].
 *
 * When [interactionSource] is given, the current [LocalIndication] is drawn for it.
 */
@Composable
fun Modifier.listRowSurface(
    background: Color,
    kind: ListRowKind,
    interactionSource: MutableInteractionSource? = null,
    outline: Modifier = Modifier,
    extraBottomMargin: Dp = 0.dp,
): Modifier = this
    .padding(
        start = listRowHorizontalMargin(),
        top = LIST_ROW_VERTICAL_MARGIN,
        end = listRowHorizontalMargin(),
        bottom = extraBottomMargin + LIST_ROW_VERTICAL_MARGIN,
    )
    .clip(listRowShape(kind))
    .background(background)
    .then(outline)
    .let { surface ->
        if (interactionSource != null) surface.indication(interactionSource, LocalIndication.current) else surface
    }
