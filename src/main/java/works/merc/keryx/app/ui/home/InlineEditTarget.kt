/*
 * Describes the feed, folder or tag row being edited inline and maps it to the matching list-row
 * selection, from which the article filter is read.
 */
package works.merc.keryx.app.ui.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.presentation.home.FeedListRowSelection

sealed interface InlineEditTarget {
    /**
     * Recomputed from the row selection on every access.
     */
    val filter: ArticleFilter
        get() = rowInstance.filter

    val rowInstance: FeedListRowSelection

    data class Feed(
        val id: String,
        /** null when the feed is shown in a folder group rather than under a tag. */
        val tagId: String? = null,
    ) : InlineEditTarget {
        /**
         * For example, Feed("a", "t") maps to FeedInTag("a", "t"), and Feed("a") maps to
         * FeedInFolderGroup("a").
         */
        override val rowInstance: FeedListRowSelection
            get() = if (tagId != null) FeedListRowSelection.FeedInTag(id, tagId) else FeedListRowSelection.FeedInFolderGroup(id)
    }

    data class Folder(val id: String) : InlineEditTarget {
        override val rowInstance: FeedListRowSelection
            get() = FeedListRowSelection.Folder(id)
    }

    data class Tag(val id: String) : InlineEditTarget {
        override val rowInstance: FeedListRowSelection
            get() = FeedListRowSelection.Tag(id)
    }
}
