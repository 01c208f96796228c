package works.merc.keryx.app.presentation.home

/**
 * Which body the article-list pane renders.
 */
enum class ArticleListBody { Pending, NoFeeds, Content }
