package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.data.local.db.Feeds
import works.merc.keryx.app.data.local.db.Folders
import works.merc.keryx.app.data.local.db.Tags

/**
 * One selectable row of the feed list. A feed can appear twice, in its folder group and under
 * an expanded tag, so the row says which of the two is meant.
 */
sealed interface FeedListRowSelection {
    data object All : FeedListRowSelection
    data object Starred : FeedListRowSelection
    data class Folder(val folderId: String) : FeedListRowSelection
    data class Tag(val tagId: String) : FeedListRowSelection
    data class FeedInFolderGroup(val feedId: String) : FeedListRowSelection
    data class FeedInTag(val feedId: String, val tagId: String) : FeedListRowSelection

    /** The article filter this row selects. */
    val filter: ArticleFilter
        get() = when (this) {
            All -> ArticleFilter.All
            Starred -> ArticleFilter.Starred
            is Folder -> ArticleFilter.Folder(folderId)
            is Tag -> ArticleFilter.Tag(tagId)
            is FeedInFolderGroup -> ArticleFilter.Feed(feedId)
            is FeedInTag -> ArticleFilter.Feed(feedId)
        }
}

/** The feed, folder or tag behind the selected feed-list row, for the rename and delete commands. */
sealed interface FeedListSelectionTarget {
    data class Feed(val feed: Feeds) : FeedListSelectionTarget
    data class Folder(val folder: Folders) : FeedListSelectionTarget
    data class Tag(val tag: Tags) : FeedListSelectionTarget
}

/** The selected row's entity looked up in the loaded lists, or null for All, Starred or a row that is gone. */
internal fun FeedListRowSelection?.selectionTarget(
    feeds: List<Feeds>,
    folders: List<Folders>,
    tags: List<Tags>,
): FeedListSelectionTarget? = when (this) {
    is FeedListRowSelection.FeedInFolderGroup -> feeds.firstOrNull { it.id == feedId }?.let(FeedListSelectionTarget::Feed)
    is FeedListRowSelection.FeedInTag -> feeds.firstOrNull { it.id == feedId }?.let(FeedListSelectionTarget::Feed)
    is FeedListRowSelection.Folder -> folders.firstOrNull { it.id == folderId }?.let(FeedListSelectionTarget::Folder)
    is FeedListRowSelection.Tag -> tags.firstOrNull { it.id == tagId }?.let(FeedListSelectionTarget::Tag)
    FeedListRowSelection.All, FeedListRowSelection.Starred, null -> null
}

/**
 * The article filter in force and the generation it was selected in; selecting a filter again
 * starts a new generation, which restarts the list and its new-article tracking.
 */
data class FilterSelection(val filter: ArticleFilter, val generation: Long = 0)
