package works.merc.keryx.app.ui.home

/** The three panes of the home screen, ordered from leftmost to rightmost. */
enum class HomePane {
    /**
     * Order matters: ordinal plus one is used as pane-stack depth.
     */
    FeedList,
    ArticleList,
    ArticleDetail,
}
