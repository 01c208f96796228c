/*
 * Names a deleted feed, folder or tag by its id; the subtype says which kind.
 */
package works.merc.keryx.app.presentation.home

sealed interface DeletedTarget {
    val id: String

    data class Feed(override val id: String) : DeletedTarget

    data class Folder(override val id: String) : DeletedTarget

    data class Tag(override val id: String) : DeletedTarget
}
