/*
 * Sealed, so when expressions over menu entries are exhaustive without an else branch.
 */
package works.merc.keryx.app.platform

/**
 * One entry in a native menu: a clickable [NativeMenuLeaf] item or a
 * non-interactive separator.
 */
sealed interface NativeMenuEntry {
    val label: String
}
