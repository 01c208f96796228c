/*
 * Typed forms of feed-list row keys: each variant holds the ids parsed from a key, and Other
 * catches any unrecognised key.
 */
package works.merc.keryx.app.ui.home

/** LazyColumn key 文字列の型。 */
sealed interface FeedListRowKey {
    data object NoFolderHeader : FeedListRowKey

    data class Folder(val folderId: String) : FeedListRowKey

    data class Feed(val feedId: String) : FeedListRowKey

    data class Tag(val tagId: String) : FeedListRowKey

    data class TagFeed(val tagId: String, val feedId: String) : FeedListRowKey

    data object Other : FeedListRowKey
}
