package works.merc.keryx.app.presentation.home

/**
 * Ids of the first and last articles currently visible in the article list.
 */
data class VisibleRange(
    val firstId: String,
    val lastId: String,
)
