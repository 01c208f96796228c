package works.merc.keryx.app.presentation.home

/** The keys Home reacts to, folded from the platform's key codes; anything else is [Other]. */
enum class HomeKey {
    Escape, Down, Up, Left, Right, PageUp, PageDown, Space, Home, End,
    J, K, F, R, Enter, F2, Delete, Backspace, Other,
}

/** What a key press on Home does; see [homeShortcutFor]. */
enum class HomeShortcut {
    Escape, Down, Up, Left, Right, PageUp, PageDown, Home, End,
    Search, RefreshList, NextArticle, PreviousArticle, RenameFeedListItem, DeleteFeedListItem,
}
