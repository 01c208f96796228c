/*
 * Closed two-case type for the dragged entry, so a `when` over it covers feeds and folders
 * exhaustively.
 */
package works.merc.keryx.app.ui.home

/**
 * The item currently being dragged within the feed list.
 *
 * Either a feed or a folder. Rows use it to tell whether they are the drag source, and the drag
 * overlay uses it to draw the floating preview.
 */
internal sealed interface DraggedItem {
    /**
     * Shared by both cases so the preview can show a title without checking the subtype.
     */
    val title: String

    data class Feed(val feedId: String, override val title: String) : DraggedItem

    data class Folder(val folderId: String, override val title: String) : DraggedItem
}
