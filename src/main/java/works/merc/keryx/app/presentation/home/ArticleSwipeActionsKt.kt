@file:JvmName("ArticleSwipeActionsKt")

package works.merc.keryx.app.presentation.home

/**
 * Which leading (start-to-end) action a row reveals from its current read-state:
 * an unread row shows [ArticleSwipeAction.MarkRead], a read row shows
 * [ArticleSwipeAction.MarkUnread]. The action names the state you're switching to.
 */
fun articleSwipeLeadingAction(isRead: Boolean): ArticleSwipeAction =
    if (isRead) ArticleSwipeAction.MarkUnread else ArticleSwipeAction.MarkRead

/**
 * Which trailing (end-to-start) action a row reveals from its current starred-state,
 * parallel to [articleSwipeLeadingAction]: an unstarred row shows [ArticleSwipeAction.Star],
 * a starred row shows [ArticleSwipeAction.Unstar].
 */
fun articleSwipeTrailingAction(isStarred: Boolean): ArticleSwipeAction =
    if (isStarred) ArticleSwipeAction.Unstar else ArticleSwipeAction.Star
