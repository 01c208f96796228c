/*
 * Keeps an article row's swipe from arming on a touch that lands while the list is still moving
 * from a vertical scroll.
 */
package works.merc.keryx.app.ui.home

/** How long after a vertical drag ends a new touch still counts as part of the scroll. */
private const val VERTICAL_GESTURE_LOCKOUT_MS = 300L

/** Shared by the rows of one list: a touch within the lockout window of a vertical drag's end never swipes. */
class VerticalGestureLockout {
    private var lastVerticalEnd: Long? = null

    fun onVerticalGestureEnd(uptimeMillis: Long) {
        lastVerticalEnd = uptimeMillis
    }

    fun isLockedOut(uptimeMillis: Long): Boolean =
        lastVerticalEnd?.let { uptimeMillis - it < VERTICAL_GESTURE_LOCKOUT_MS } ?: false
}
