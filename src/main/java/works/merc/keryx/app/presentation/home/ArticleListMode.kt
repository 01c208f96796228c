package works.merc.keryx.app.presentation.home

/**
 * The effective mode shown on the article-list mode rail, derived by [articleListModeFor].
 */
enum class ArticleListMode { All, Unread, Starred }
