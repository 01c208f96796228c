package works.merc.keryx.app.presentation.home

/**
 * Which body the article-list pane renders.
 */
enum class ArticleListBody { Pending, NoFeeds, Content }

/**
 * The article-list body: [ArticleListBody.Pending] until it is known whether feeds exist
 * ([hasFeeds] null) or while the first list is loading, [ArticleListBody.NoFeeds] without
 * feeds, else [ArticleListBody.Content].
 */
fun articleListBody(hasFeeds: Boolean?, loading: Boolean): ArticleListBody = when {
    hasFeeds == null || (hasFeeds && loading) -> ArticleListBody.Pending
    !hasFeeds -> ArticleListBody.NoFeeds
    else -> ArticleListBody.Content
}
