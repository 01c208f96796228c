/*
 * Turns a press on a feed list row into a reorder drag run through a shared controller. Each
 * gesture waits for a primary press on the Initial pass and asks the controller which row lies
 * under it. It then adds up movement until a mouse or touch threshold is crossed, calls start,
 * calls move on each later event, and calls end or cancel on release. The didStartDrag flag links
 * these steps, and the finally block uses it to cancel any drag left open when the gesture
 * coroutine is interrupted.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.unit.dp
import works.merc.keryx.app.platform.isTouchPrimary

/**
 * Distance in dp that a mouse must move before a drag starts; it is converted with the current
 * density for each gesture.
 */
private const val MOUSE_DRAG_THRESHOLD_DP = 4f

/**
 * Starts reorder drags for feed list rows.
 *
 * @param controller Shared drag controller for the Home feed list.
 * @return Modifier that starts a drag after either touch slop or the narrow mouse threshold is crossed.
 */
internal fun Modifier.feedListReorderDrag(
    controller: FeedListDragController,
    enabled: Boolean = true,
    isTouchPrimary: Boolean = isTouchPrimary(),
): Modifier {
    // The controller and enabled flag are keys, so changing either restarts the handler, and a
    // disabled modifier stops listening at once.
    return pointerInput(controller, enabled) {
        if (!enabled) return@pointerInput

        awaitEachGesture {
            var didStartDrag = false
            try {
                // Reading on the Initial pass with requireUnconsumed = false lets this handler see
                // the press before child handlers consume it.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val buttons = currentEvent.buttons
                // Secondary or tertiary button presses end the gesture untouched and are left for
                // other handlers.
                if (buttons.isSecondaryPressed || buttons.isTertiaryPressed) return@awaitEachGesture
                // A press outside any draggable row gives null, which ends the gesture without
                // consuming anything.
                val grab = controller.sourceAt(down.position.y) ?: return@awaitEachGesture
                // On touch-first devices only the trailing handle area starts a drag.
                if (isTouchPrimary && down.position.x < size.width - TOUCH_TARGET_MIN_SIZE.toPx()) {
                    return@awaitEachGesture
                }

                // For example, at density 2 a mouse must move 8 px, while touch uses the platform
                // touch slop.
                val triggerSlop =
                    if (down.type == PointerType.Mouse) {
                        MOUSE_DRAG_THRESHOLD_DP.dp.toPx()
                    } else {
                        viewConfiguration.touchSlop
                    }

                var accumulatedDrag = Offset.Zero

                while (true) {
                    val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                    // If the tracked pointer drops out of the events the loop stops, and an open
                    // drag is then cancelled in finally.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break

                    if (change.changedToUpIgnoreConsumed()) {
                        if (didStartDrag) {
                            // A release that another handler already consumed counts as a cancel
                            // rather than a drop.
                            val cancelled = change.isConsumed
                            change.consume()
                            // Cleared before end or cancel so the finally block does not cancel a
                            // second time.
                            didStartDrag = false
                            if (cancelled) controller.cancel() else controller.end(change.position)
                        }
                        break
                    }

                    if (didStartDrag) {
                        change.consume()
                        controller.move(change.position)
                        continue
                    }

                    // Before the threshold is reached, consumption by another handler, such as a
                    // scroll, abandons the gesture.
                    if (change.isConsumed) break

                    // Deltas add up from the press, so small moves still count; three 3 px moves
                    // give 9 px, which passes an 8 px threshold.
                    accumulatedDrag += change.positionChangeIgnoreConsumed()
                    if (accumulatedDrag.getDistance() >= triggerSlop) {
                        change.consume()
                        didStartDrag = true
                        // The grab offset pairs the press x with the row-relative y from the grab,
                        // and the last argument is true for any non-mouse pointer.
                        controller.start(
                            item = grab.item,
                            position = change.position,
                            grabOffset = Offset(down.position.x, grab.grabOffsetY),
                            rowHeightPx = grab.rowHeightPx,
                            down.type != PointerType.Mouse,
                        )
                    }
                }
            } finally {
                // This runs when the coroutine is cancelled, for example when a key changes in the
                // middle of a drag.
                if (didStartDrag) controller.cancel()
            }
        }
    }
}
