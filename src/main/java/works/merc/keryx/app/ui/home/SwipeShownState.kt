package works.merc.keryx.app.ui.home

/** What a row's card body displays: its read and starred flags. */
internal data class SwipeShownState(val isRead: Boolean, val isStarred: Boolean)
