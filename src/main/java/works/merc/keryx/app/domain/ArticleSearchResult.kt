package works.merc.keryx.app.domain

/** One search hit: the list row plus its marked title. */
data class ArticleSearchResult(
    val article: ArticleListRow,
    val titleMarked: String,
)
