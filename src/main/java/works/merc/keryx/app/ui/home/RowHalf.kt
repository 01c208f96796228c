package works.merc.keryx.app.ui.home

/**
 * The top or bottom half of a list row.
 */
internal enum class RowHalf { TOP, BOTTOM }
