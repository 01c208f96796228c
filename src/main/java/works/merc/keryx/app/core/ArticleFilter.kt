package works.merc.keryx.app.core

/** Which articles a list, a mark-all-read or a refresh covers. */
sealed interface ArticleFilter {
    data object All : ArticleFilter
    data object Starred : ArticleFilter
    data class Feed(val feedId: String) : ArticleFilter
    data class Folder(val folderId: String) : ArticleFilter
    data class Tag(val tagId: String) : ArticleFilter
}
