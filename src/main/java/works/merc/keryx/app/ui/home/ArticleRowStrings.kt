package works.merc.keryx.app.ui.home

import kotlinx.datetime.TimeZone

/**
 * User-visible copy for one article row, resolved by the caller and passed in.
 */
data class ArticleRowStrings(
    val markAsRead: String,
    val markAsUnread: String,
    val star: String,
    val unstar: String,
    val copyUrl: String,
    val openInBrowser: String,
    val share: String,
    val noTitleFallback: String,
    val zone: TimeZone,
    val stateUnread: String,
    val stateStarred: String,
)
