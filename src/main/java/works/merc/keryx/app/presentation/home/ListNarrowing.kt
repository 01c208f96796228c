package works.merc.keryx.app.presentation.home

/** The list-narrowing flags: unread only and starred only. */
data class ListNarrowing(val unreadOnly: Boolean, val starredOnly: Boolean)
