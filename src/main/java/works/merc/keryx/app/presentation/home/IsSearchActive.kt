package works.merc.keryx.app.presentation.home

/** Whether search is active with a non-empty query. */
fun isSearchActive(searchActive: Boolean, query: String): Boolean =
    searchActive && query.isNotEmpty()
