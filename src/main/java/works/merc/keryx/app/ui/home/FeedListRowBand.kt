package works.merc.keryx.app.ui.home

/**
 * Vertical extent of one row in the feed list, in pixels, identified by [key].
 */
data class FeedListRowBand(
        val key: Any?,
        val offsetPx: Int,
        val sizePx: Int,
)
