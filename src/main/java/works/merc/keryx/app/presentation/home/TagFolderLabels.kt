/*
 * Looks up tag and folder names by id, building a name from the fallback and null on a miss.
 */
package works.merc.keryx.app.presentation.home

/**
 * Tag/folder ID → name labels; unknown ids fall back to the given name.
 */
data class TagFolderLabels(
    val tags: Map<String, OrdinalName>,
    val folders: Map<String, OrdinalName>,
) {
    /**
     * A miss, such as an id absent from tags, builds a new OrdinalName on every call.
     */
    fun tag(id: String, fallbackName: String): OrdinalName =
        tags[id] ?: OrdinalName(fallbackName, null)

    fun folder(id: String, fallbackName: String): OrdinalName =
        folders[id] ?: OrdinalName(fallbackName, null)

    companion object {
        // Both maps are empty, so every lookup returns the fallback.
        val EMPTY: TagFolderLabels = TagFolderLabels(emptyMap(), emptyMap())
    }
}
