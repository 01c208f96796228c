package works.merc.keryx.app.presentation.home

/**
 * The swipeable article-row actions.
 *
 * Leading (start-to-end) toggles read-state; trailing (end-to-start) toggles
 * starred-state.
 */
enum class ArticleSwipeAction {
    /** Leading, unread row: mark read. */ MarkRead,

    /** Leading, read row: mark unread. */ MarkUnread,

    /** Trailing, unstarred row: star. */ Star,

    /** Trailing, starred row: unstar. */ Unstar,
}
