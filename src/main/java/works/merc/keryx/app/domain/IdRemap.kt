/*
 * Translates stored tag, folder and feed ids to current ids with a single map lookup each, never
 * following chains, because the write side already folds routes so every entry points straight at
 * the latest id. The set helpers rebuild collections through those lookups, and filter applies the
 * matching lookup to an ArticleFilter's target.
 */
package works.merc.keryx.app.domain

import works.merc.keryx.app.core.ArticleFilter

/** Read-time view of `ks_id_remap`: old (stored, possibly stale) id → current canonical id, for
 * tags, folders and feeds. Ids without an entry map to themselves. */
data class IdRemap(
    val tagIds: Map<String, String>,
    val folderIds: Map<String, String>,
    val feedIds: Map<String, String> = emptyMap(),
) {
    fun tag(id: String): String = tagIds[id] ?: id

    fun folder(id: String): String = folderIds[id] ?: id

    fun feed(id: String): String = feedIds[id] ?: id

    /**
     * LinkedHashSet keeps input order, and old ids sharing a current id collapse: {a, b} with a→b
     * yields {b}.
     */
    fun tags(ids: Set<String>): Set<String> = ids.mapTo(LinkedHashSet(), ::tag)

    fun folders(ids: Set<String>): Set<String> = ids.mapTo(LinkedHashSet(), ::folder)

    /**
     * With no feed entries the caller's own set is returned, not a copy; tags and folders always
     * build a new set.
     */
    fun feeds(ids: Set<String>): Set<String> =
        if (feedIds.isEmpty()) ids else ids.mapTo(LinkedHashSet(), ::feed)

    /** Folds the filter's target id; returns the same instance when nothing changes. */
    fun filter(filter: ArticleFilter): ArticleFilter = when (filter) {
        is ArticleFilter.Tag -> tag(filter.tagId).let { if (it != filter.tagId) ArticleFilter.Tag(it) else filter }
        is ArticleFilter.Folder -> folder(filter.folderId).let { if (it != filter.folderId) ArticleFilter.Folder(it) else filter }
        is ArticleFilter.Feed -> feed(filter.feedId).let { if (it != filter.feedId) ArticleFilter.Feed(it) else filter }
        // All and Starred carry no id, so there is nothing to remap.
        ArticleFilter.All, ArticleFilter.Starred -> filter
    }

    val isEmpty: Boolean
        get() = tagIds.isEmpty() && folderIds.isEmpty() && feedIds.isEmpty()

    companion object {
        val EMPTY = IdRemap(emptyMap(), emptyMap())
    }
}
