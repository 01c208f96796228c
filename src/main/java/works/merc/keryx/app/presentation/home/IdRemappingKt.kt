/*
 * Rewrites the ids inside a selected feed-list row and inside a filter selection through an
 * IdRemap. Each row kind calls the lookup for the id kind it holds, compares the result with the
 * old id, and returns the receiver itself when nothing changed, which lets IdRemapping skip or
 * settle its state writes.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.IdRemap

/**
 * This row instance with its entity id rewritten through [remap]. The computed
 * kinds carry no ids and pass through untouched; an unaffected instance comes
 * back the same object so the caller can skip the state write.
 */
fun FeedListRowSelection.remappedBy(remap: IdRemap): FeedListRowSelection =
    when (this) {
        is FeedListRowSelection.Folder -> {
            val id = remap.folder(folderId)
            if (id != folderId) FeedListRowSelection.Folder(id) else this
        }

        is FeedListRowSelection.Tag -> {
            val id = remap.tag(tagId)
            if (id != tagId) FeedListRowSelection.Tag(id) else this
        }

        is FeedListRowSelection.FeedInTag -> {
            val feedId = remap.feed(feedId)
            val tagId = remap.tag(tagId)
            // This row holds two ids, and a new instance is built if either one changed. For
            // example, a remapped feed with an unchanged tag yields a new FeedInTag that keeps the
            // old tag id.
            if (feedId != this.feedId || tagId != this.tagId) {
                FeedListRowSelection.FeedInTag(feedId, tagId)
            } else {
                this
            }
        }

        is FeedListRowSelection.FeedInFolderGroup -> {
            val id = remap.feed(feedId)
            if (id != feedId) FeedListRowSelection.FeedInFolderGroup(id) else this
        }

        FeedListRowSelection.All, FeedListRowSelection.Starred -> this
    }

/**
 * This selection with its filter's entity id rewritten through [remap]. Unchanged
 * selections come back the same object so the caller can skip the state write.
 */
fun FilterSelection.remappedBy(remap: IdRemap): FilterSelection {
    // remap.filter decides which id inside the filter to rewrite. The result is compared by
    // equality, so an equal result returns this.
    val rewritten = remap.filter(filter)
    return if (rewritten == filter) this else copy(filter = rewritten)
}
