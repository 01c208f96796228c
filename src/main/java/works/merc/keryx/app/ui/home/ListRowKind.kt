package works.merc.keryx.app.ui.home

/**
 * The two kinds of list row Keryx renders; they may take different shapes (see [listRowShape]).
 */
enum class ListRowKind {
    /**
     * A navigation row, such as a feed-list row. Its shape may depend on where it is shown.
     */
    NavItem,

    /** A bookmark / entry row inside a list. */
    ListItem,
}
