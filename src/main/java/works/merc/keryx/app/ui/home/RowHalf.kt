package works.merc.keryx.app.ui.home

/**
 * The top or bottom half of a list row.
 */
enum class RowHalf { TOP, BOTTOM }
