package works.merc.keryx.app.data.local

import app.cash.sqldelight.db.QueryResult
import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.core.searchTerms
import works.merc.keryx.app.data.local.db.GetListRowsByIds

/**
 * Full-text search over the index that [FtsManager] keeps. A query's terms ([searchTerms]) must
 * all occur, each as a word or the start of one; only visible articles of the [ArticleFilter]
 * count, as in the article lists.
 */
class FtsSearch(private val fts: FtsManager) {
    /**
     * One hit: the article's list row and its title with each match between a `\u0002` start mark
     * and a `\u0003` end mark (see ui/home/SearchHighlight).
     */
    data class Hit(val row: GetListRowsByIds, val titleMarked: String)

    /**
     * Hits for [query] within [filter], best first: title matches weigh twice as much as body
     * matches, and equal scores go newest first. Empty when the query has no usable term.
     */
    fun search(query: String, filter: ArticleFilter): List<Hit> {
        val terms = searchTerms(query).map { it.replace("\"", "") }.filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()
        fts.indexMissing()
        val match = terms.joinToString(" ") { "\"$it*\"" }
        val (condition, id) = filterCondition(filter)
        val scored = fts.driver.executeQuery(null, """
            |SELECT a.id, a.feed_id, a.title, a.url, a.published_at, a.created_at, a.is_read, a.is_starred,
            |    snippet(${FtsManager.TABLE}, char(2), char(3), '', 0, 64), offsets(${FtsManager.TABLE})
            |FROM ${FtsManager.TABLE}
            |INNER JOIN articles a ON a.rowid = ${FtsManager.TABLE}.docid
            |WHERE ${FtsManager.TABLE} MATCH ? AND (a.deleted_at IS NULL OR a.is_starred = 1) AND $condition
            """.trimMargin(), { cursor ->
            QueryResult.Value(buildList {
                while (cursor.next().value) {
                    val row = GetListRowsByIds(
                        cursor.getString(0)!!, cursor.getString(1)!!, cursor.getString(2)!!, cursor.getString(3)!!,
                        cursor.getLong(4), cursor.getLong(5)!!, cursor.getLong(6)!!, cursor.getLong(7)!!,
                    )
                    add(Hit(row, cursor.getString(8).orEmpty()) to score(cursor.getString(9).orEmpty()))
                }
            })
        }, if (id == null) 1 else 3) {
            bindString(0, match)
            if (id != null) {
                bindString(1, id)
                bindString(2, id)
            }
        }.value
        return scored.sortedWith(
            compareByDescending<Pair<Hit, Int>> { it.second }
                .thenByDescending { it.first.row.published_at ?: it.first.row.created_at },
        ).map { it.first }
    }

    /** Two points per match in the title (column 0), one per match in the body. */
    private fun score(offsets: String): Int =
        offsets.split(' ').chunked(4).sumOf { if (it.firstOrNull() == "0") 2 else 1 }

    /** The filter's SQL condition on `a` and the id it binds twice (as remap key and fallback). */
    private fun filterCondition(filter: ArticleFilter): Pair<String, String?> = when (filter) {
        ArticleFilter.All ->
            "EXISTS (SELECT 1 FROM feeds f WHERE f.id = a.feed_id AND f.deleted_at IS NULL)" to null
        ArticleFilter.Starred -> "a.is_starred = 1" to null
        is ArticleFilter.Feed ->
            "a.feed_id = COALESCE((SELECT new_id FROM ks_id_remap WHERE kind = 'feed' AND old_id = ?), ?)" to filter.feedId
        is ArticleFilter.Folder -> ("a.feed_id IN (SELECT id FROM feeds WHERE deleted_at IS NULL AND folder_id = " +
            "COALESCE((SELECT new_id FROM ks_id_remap WHERE kind = 'folder' AND old_id = ?), ?))") to filter.folderId
        is ArticleFilter.Tag -> ("a.feed_id IN (SELECT ft.feed_id FROM feed_tags ft JOIN feeds f ON f.id = ft.feed_id " +
            "WHERE ft.deleted_at IS NULL AND f.deleted_at IS NULL AND ft.tag_id = " +
            "COALESCE((SELECT new_id FROM ks_id_remap WHERE kind = 'tag' AND old_id = ?), ?))") to filter.tagId
    }
}
