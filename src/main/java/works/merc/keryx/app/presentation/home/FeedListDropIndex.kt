package works.merc.keryx.app.presentation.home

/**
 * Lookup index for resolving drop boundaries in the feed list: where each feed and
 * folder sits relative to its neighbours, by id.
 */
internal data class FeedListDropIndex(
    /** feedId → folderId (null for an uncategorized feed). */
    val folderIdOfFeed: Map<String, String?>,
    /** feedId → the next feed id below it within its folder group, null if last. */
    val nextFeedInGroup: Map<String, String?>,
    /** folderId → its first in-group feed id, or null if it has no feeds. */
    val firstFeedIdOfGroup: Map<String, String?>,
    /** folderId → the next folder id, or null if last. */
    val nextFolderId: Map<String, String?>,
) {
    /** Valid drop boundary when targeting the top of [folderId]'s in-group feed zone. */
    fun feedZoneBoundaryFor(folderId: String?): DropBoundary =
        firstFeedIdOfGroup[folderId]?.let { DropBoundary.BeforeFeed(it) }
            ?: DropBoundary.AppendFeeds(folderId)

    /** Valid drop boundary just below a feed row within its folder group. */
    fun belowBoundaryForFeed(feedId: String): DropBoundary {
        val below = nextFeedInGroup[feedId]
        // A null means the feed is last in its group or its id is absent from the map, and both
        // cases fall through to appending.
        return if (below != null) {
            DropBoundary.BeforeFeed(below)
        } else {
            // An unknown feed id also yields null here, so the drop appends to the uncategorized
            // group.
            DropBoundary.AppendFeeds(folderIdOfFeed[feedId])
        }
    }

    /** Valid drop boundary just below a folder header. */
    fun belowBoundaryForFolder(folderId: String): DropBoundary {
        val below = nextFolderId[folderId]
        return if (below != null) {
            DropBoundary.BeforeFolder(below)
        } else {
            // The last folder, or an unknown id, appends after every folder.
            DropBoundary.AppendFolders
        }
    }
}
