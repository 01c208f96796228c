package works.merc.keryx.app.ui.home

/** Display labels for the newest-first and oldest-first sort orders. */
data class SortOrderLabels(
    val newestFirst: String,
    val oldestFirst: String,
)
