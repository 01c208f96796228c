/*
 * Adds swipe-to-act to an article row as a Compose modifier chain over one shared RowSwipeState.
 * Semantics exposes both actions as custom accessibility actions. The pointer-input block decides
 * per touch whether to arm a horizontal drag that moves that state's offset, or to leave the
 * gesture to others. drawBehind paints the revealed strip from the same offset, and absoluteOffset
 * shifts the row by it. An armed release fires the side shown once the offset reaches the
 * threshold, freezes the icon states and springs back, while small helpers map actions to icons,
 * labels and sides.
 */
package works.merc.keryx.app.ui.home

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChangeIgnoreConsumed
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import works.merc.keryx.app.presentation.home.ArticleSwipeAction
import works.merc.keryx.app.presentation.home.articleSwipeLeadingAction
import works.merc.keryx.app.presentation.home.articleSwipeTrailingAction
import works.merc.keryx.app.ui.common.KeryxIcons

/**
 * Alpha applied to the starred colour before it is composited over the canvas to make the trailing
 * strip's armed fill.
 */
private const val STARRED_CONTAINER_ALPHA = 0.3f

/** The distance a swipe must travel to fire its action. */
val ARTICLE_SWIPE_THRESHOLD = 56.dp

/**
 * Edge of the square each icon is drawn into, converted to pixels at draw time.
 */
private val SWIPE_ICON_SIZE = 24.dp

/** The gap between the row's edge and a swipe icon. */
private val SWIPE_ICON_INSET = 20.dp

/**
 * Lets the row be swiped horizontally to reveal its leading (read/unread) or trailing (star/unstar) action.
 * Releasing past the threshold fires the revealed action; the row springs back either way. Both actions are also
 * exposed to accessibility services as custom actions.
 */
@Composable
fun Modifier.articleRowSwipe(
  enabled: Boolean,
  isRead: Boolean,
  isStarred: Boolean,
  strings: ArticleRowStrings,
  swipeLockout: VerticalGestureLockout,
  onSwipeAction: (ArticleSwipeAction) -> Unit,
): Modifier {
  // A disabled row gets back the receiver unchanged, so it gains no accessibility actions, gesture
  // handling or strip drawing.
  if (!enabled) return this
  // Labels and accessibility actions use these actions from the live flags, while the icons use
  // the possibly frozen shown state further down.
  val leadingAction = articleSwipeLeadingAction(isRead)
  val trailingAction = articleSwipeTrailingAction(isStarred)
  // The semantics lambdas and the gesture coroutine outlive recompositions and pointerInput is not
  // keyed on these, so they read the latest action and callback through updated state instead of
  // restarting.
  val leading by rememberUpdatedState(leadingAction)
  val trailing by rememberUpdatedState(trailingAction)
  val onAction by rememberUpdatedState(onSwipeAction)
  val haptics = LocalHapticFeedback.current
  val currentHaptics by rememberUpdatedState(haptics)
  val scope = rememberCoroutineScope()
  // One RowSwipeState per call site holds the offset and frozen snapshot shared by the gesture,
  // the strip drawing and the row offset.
  val swipe = remember { RowSwipeState() }
  // With density 2.0 the 56dp threshold becomes 112px; since it is a pointerInput key, a density
  // change restarts the gesture handler.
  val thresholdPx = with(LocalDensity.current) { ARTICLE_SWIPE_THRESHOLD.toPx() }
  val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
  // The gesture block outlives recompositions, so it reads the live flags through these.
  val isReadNow by rememberUpdatedState(isRead)
  val isStarredNow by rememberUpdatedState(isStarred)

  // Fills the strip before it is armed and serves as the backdrop the trailing armed fill is
  // composited onto.
  val canvas = MaterialTheme.colorScheme.surfaceContainerHighest
  // A frozen snapshot, when set, keeps the icons showing the states from the time of the fired swipe.
  val shown = swipe.frozen ?: SwipeShownState(isRead = isRead, isStarred = isStarred)
  val leadingStyle =
    SwipeStyle(
      icon = painterResource(swipeIcon(articleSwipeLeadingAction(shown.isRead))),
      tint = MaterialTheme.colorScheme.primary,
      armedFill = MaterialTheme.colorScheme.primaryContainer,
      armedIcon = MaterialTheme.colorScheme.onPrimaryContainer,
    )
  val trailingStyle =
    SwipeStyle(
      icon = painterResource(swipeIcon(articleSwipeTrailingAction(shown.isStarred))),
      tint = StarredColor,
      // Pre-composited against the canvas so the tonal container is opaque.
      armedFill = StarredColor.copy(alpha = STARRED_CONTAINER_ALPHA).compositeOver(canvas),
      armedIcon = MaterialTheme.colorScheme.onSurface,
    )

  // Screen readers get both swipe actions as custom actions, so they don't need the drag; the actions are read
  // live at activation.
  val leadingLabel = swipeLabel(leadingAction, strings)
  val trailingLabel = swipeLabel(trailingAction, strings)
  // drawBehind sits before absoluteOffset, so the strip is drawn in the row's unshifted bounds
  // while the content after the offset slides, and pointerInput sits before it too, so the touch
  // area does not move with the row.
  return this
    .semantics {
      customActions = (
        listOf(
          CustomAccessibilityAction(leadingLabel) {
            onAction(leading)
            true
          },
          CustomAccessibilityAction(trailingLabel) {
            onAction(trailing)
            true
          },
        )
      )
    }
    .pointerInput(swipe, swipeLockout, thresholdPx, rtl) {
      awaitEachGesture {
        // Not requiring an unconsumed down lets a row whose child already took the press, such as
        // a click target, still be tracked for a swipe.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Read once at touch-down: a touch that starts inside the lockout never arms the swipe.
        val lockedOut = swipeLockout.isLockedOut(down.uptimeMillis)
        // Movement accumulates from touch-down until the swipe arms, so slop and direction checks
        // judge the whole drag rather than one event.
        var total = Offset.Zero
        var armed = false
        var verticalClaimed = false
        var horizontalCandidate = false

        try {
          while (true) {
            // Only the first pointer is followed; if its change is absent from an event the loop
            // ends and the finally block springs an armed row back.
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (change.changedToUpIgnoreConsumed()) {
              // On release an armed row fires its action if it crossed the threshold and springs back; a release
              // already consumed elsewhere only springs back. Consuming the up keeps it from being seen as a click.
              if (armed) {
                // An up that some other handler already consumed is treated as a cancelled swipe.
                val wasCancelled = change.isConsumed
                change.consume()
                armed = false
                if (wasCancelled) {
                  swipe.springBack(scope)
                } else {
                  val released = swipe.offset.floatValue
                  // With a 112px threshold, a release at -130px fires and, left to right, a
                  // negative offset shows the trailing star action; a release at 80px fires
                  // nothing but still freezes and springs back.
                  if (abs(released) >= thresholdPx) {
                    onAction(if (released.showsLeading(rtl)) leading else trailing)
                  }
                  // Freeze the icons before moving the row home, so the fired action's state change doesn't swap
                  // them during the spring back.
                  swipe.freeze(SwipeShownState(isRead = isReadNow, isStarred = isStarredNow))
                  swipe.springBack(scope)
                }
              }
              // A vertical drag tells the lockout when it ends.
              else if (verticalClaimed) swipeLockout.onVerticalGestureEnd(change.uptimeMillis)
              // Any release of the tracked pointer ends this gesture, armed or not.
              break
            }
            // Once armed, the row follows each event's horizontal delta.
            if (armed) {
              // Consuming each move while armed keeps scrolling parents from also acting on the
              // drag.
              change.consume()
              swipe.dragBy(change.positionChangeIgnoreConsumed().x, thresholdPx, currentHaptics)
            } else {
              // Movement is counted even when a child has consumed it, so a consumed drag can
              // still be measured for direction.
              total += change.positionChangeIgnoreConsumed()
              // A drag that passes the touch slop mostly vertically counts as vertical and never arms the swipe.
              if (!verticalClaimed && abs(total.y) > viewConfiguration.touchSlop && abs(total.y) > abs(total.x)) {
                // The vertical claim is never cleared within a gesture, so later horizontal motion
                // cannot arm the row.
                verticalClaimed = true
              }
              if (lockedOut || verticalClaimed || horizontalCandidate) {
                // Locked out, vertical, or taken by another handler: the row stays put.
              } else if (total.x.swipeArmsHorizontally(total.y, viewConfiguration.touchSlop)) {
                // The event that arms the swipe is consumed too, so no other handler acts on the
                // drag from that point.
                change.consume()
                armed = true
                swipe.arm()
                // The first drag uses the whole accumulated x, so a row armed after 30px of
                // movement starts 30px out instead of at the last delta.
                swipe.dragBy(total.x, thresholdPx, currentHaptics)
              } else {
                // Let the rest of the tree handle the event first; once something else consumes it, this gesture
                // stops trying to arm.
                val finalEvent = awaitPointerEvent(PointerEventPass.Final)
                // Once another handler consumes an unarmed move, the flag keeps this gesture from
                // arming for the rest of the touch.
                if (finalEvent.changes.firstOrNull { it.id == down.id }?.isConsumed == true) horizontalCandidate = true
              }
            }
          }
        } finally {
          // Covers cancellation of the coroutine, such as a key change restarting pointerInput,
          // and the missing-change exit; a normal armed release has already cleared the flag, so
          // there is no second spring back.
          if (armed) swipe.springBack(scope)
        }
      }
    }
    .drawBehind {
      val offset = swipe.offset.floatValue
      // A row at rest draws no strip at all.
      if (offset == 0f) return@drawBehind
      drawSwipeStrip(
        offset = offset,
        canvas = canvas,
        style = if (offset.showsLeading(rtl)) leadingStyle else trailingStyle,
        armed = abs(offset) >= thresholdPx,
      )
    }
    // The drag moves the row, independent of the layout direction.
    .absoluteOffset { IntOffset(swipe.offset.floatValue.roundToInt(), 0) }
}

/**
 * Fills the strip the drag has revealed beside the row and draws the action's icon at its inset, switching to the
 * armed colours once the threshold is crossed.
 */
private fun DrawScope.drawSwipeStrip(offset: Float, canvas: Color, style: SwipeStyle, armed: Boolean) {
  // For a 400px row, an offset of 100 gives a strip from 0 to 100, and an offset of -100 gives one
  // from 300 to 400.
  val stripLeft = if (offset > 0f) 0f else size.width + offset
  val stripRight = if (offset > 0f) offset else size.width

  // Everything is clipped to the revealed strip.
  clipRect(left = stripLeft, right = stripRight) {
    // The fill switches colour only at the threshold, with no blend in between.
    drawRect(
      color = if (armed) style.armedFill else canvas,
      topLeft = Offset(stripLeft, 0f),
      size = Size(stripRight - stripLeft, size.height),
    )
    val px = SWIPE_ICON_SIZE.toPx()
    val inset = SWIPE_ICON_INSET.toPx()
    // The leading icon sits the inset from the left edge; the trailing one ends the inset from the
    // right, so at density 2 a 400px row places it at 400 - 40 - 48 = 312.
    val aligned = if (offset > 0f) inset else size.width - inset - px
    // The icon is centred vertically within the row's height.
    translate(left = aligned, top = (size.height - px) / 2f) {
      with(style.icon) {
        draw(size = Size(px, px), colorFilter = ColorFilter.tint(if (armed) style.armedIcon else style.tint))
      }
    }
  }
}

/**
 * Each icon shows the action a swipe would perform for the given flag state, so a read row shows
 * the icon for marking it unread.
 */
private fun swipeIcon(action: ArticleSwipeAction): DrawableResource =
  when (action) {
    ArticleSwipeAction.MarkRead -> KeryxIcons.circle
    ArticleSwipeAction.MarkUnread -> KeryxIcons.circleFilled
    ArticleSwipeAction.Star -> KeryxIcons.star
    ArticleSwipeAction.Unstar -> KeryxIcons.starBorder
  }

/**
 * Picks the localized label that names the action for screen readers, matching the icon mapping
 * case for case.
 */
private fun swipeLabel(action: ArticleSwipeAction, strings: ArticleRowStrings): String =
  when (action) {
    ArticleSwipeAction.MarkRead -> strings.markAsRead
    ArticleSwipeAction.MarkUnread -> strings.markAsUnread
    ArticleSwipeAction.Star -> strings.star
    ArticleSwipeAction.Unstar -> strings.unstar
  }

/** Whether a signed pixel swipe offset reveals the leading side in the given layout direction. */
private fun Float.showsLeading(rtl: Boolean): Boolean = (this > 0f) != rtl

/** Whether a drag of this x and [y] so far arms the swipe: past [touchSlop] and more sideways than vertical. */
private fun Float.swipeArmsHorizontally(y: Float, touchSlop: Float): Boolean = abs(this) > touchSlop && abs(this) > abs(y)
