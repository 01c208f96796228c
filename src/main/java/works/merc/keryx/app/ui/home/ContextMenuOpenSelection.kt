/*
 * Holds one flag telling whether the context menu's Open action made the selection.
 */
package works.merc.keryx.app.ui.home

/**
 * Marks whether the selection was made by the context menu's "Open" action.
 */
internal class ContextMenuOpenSelection {
    var selectedByOpen: Boolean = false
}
