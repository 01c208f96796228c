package works.merc.keryx.app.ui.home

/**
 * Whether [count] is positive.
 */
fun isPositiveCount(count: Int): Boolean = count > 0
