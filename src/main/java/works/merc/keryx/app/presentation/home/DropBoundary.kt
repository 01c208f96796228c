/*
 * Marks where a dragged item lands: before a given feed or folder, or appended at the end.
 */
package works.merc.keryx.app.presentation.home

sealed interface DropBoundary {

    data class AppendFeeds(val folderId: String?) : DropBoundary

    data object AppendFolders : DropBoundary

    data class BeforeFeed(val feedId: String) : DropBoundary

    data class BeforeFolder(val folderId: String) : DropBoundary
}
