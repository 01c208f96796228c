/*
 * Enumerates three pane arrangements: Single, Dual and Triple.
 */
package works.merc.keryx.app.ui.home

enum class PaneLayout {
    Single,
    Dual,
    Triple,
}
