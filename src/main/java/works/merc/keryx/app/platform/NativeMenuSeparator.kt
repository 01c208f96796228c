/*
 * A separator is not a leaf, so it has no click handler, and its label is a fixed blank.
 */
package works.merc.keryx.app.platform

/** A visual divider between groups of native-menu items. */
data object NativeMenuSeparator : NativeMenuEntry {
    override val label: String = ""
}
