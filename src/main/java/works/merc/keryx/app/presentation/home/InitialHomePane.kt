package works.merc.keryx.app.presentation.home

/** Which pane the home screen focuses on first composition; see [resolveInitialHomePane]. */
enum class InitialHomePane { FeedList, ArticleList, ArticleDetail }
