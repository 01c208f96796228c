/*
 * Sealed so the isEnabled and shortcut extensions can match its two item types exhaustively.
 */
package works.merc.keryx.app.platform

/**
 * A clickable menu entry: a [NativeMenuItem] or a [NativeCheckMenuItem].
 */
sealed interface NativeMenuLeaf : NativeMenuEntry {
    val onClick: () -> Unit
}
