/*
 * Builds SQL text fragments for last-writer-wins merges. `rank` turns a group's columns into one
 * parenthesized tuple of keys, `wins` compares two such tuples with `>`, and `upsertAssignments`
 * feeds `wins` the incoming `excluded` row against the stored row to produce the SET clauses of an
 * UPSERT. Every fragment is a plain string built fresh on each call, and nothing is shared or
 * mutated between calls. Because a strict `>` is used, an exact tie leaves the stored row in
 * place.
 */
package works.merc.keryx.app.domain

/**
 * The shared last-writer-wins rank predicates used by the sync merge paths.
 * Each [LwwGroup] names the clock guarding a group of fields and the ordered
 * columns of that group; the emitted SQL compares a group's values as a
 * tuple, ranking a present value above an absent one and then by value.
 */
internal object SyncLww {
    /** Folder existence: the `deleted_at` tombstone, with `updated_at` as its clock. */
    val FOLDER_EXISTENCE = LwwGroup("updated_at", listOf("deleted_at"))

    /** Folder name: its own clock `name_updated_at`. */
    val FOLDER_NAME = LwwGroup("name_updated_at", listOf("name"))

    /** Folder sort order: its own clock `sort_order_updated_at`. */
    val FOLDER_SORT_ORDER = LwwGroup("sort_order_updated_at", listOf("sort_order"))

    /** Tag existence: the `deleted_at` tombstone, with `updated_at` as its clock. */
    val TAG_EXISTENCE = LwwGroup("updated_at", listOf("deleted_at"))

    /** Tag name: its own clock `name_updated_at`. */
    val TAG_NAME = LwwGroup("name_updated_at", listOf("name"))

    /** Tag color: its own clock `color_updated_at`. */
    val TAG_COLOR = LwwGroup("color_updated_at", listOf("color"))

    /** Tag sort order: its own clock `sort_order_updated_at`. */
    val TAG_SORT_ORDER = LwwGroup("sort_order_updated_at", listOf("sort_order"))

    /** Feed discovered content: the URLs and metadata under the `updated_at` clock. */
    val FEED_CONTENT = LwwGroup("updated_at", listOf("url", "site_url", "title", "description", "favicon_url"))

    /** Feed membership: the `folder_id` assignment, arbitrated by its own `folder_updated_at`. */
    val FEED_FOLDER = LwwGroup("folder_updated_at", listOf("folder_id"))

    /** Feed position: the `sort_order`, arbitrated by its own `sort_order_updated_at`. */
    val FEED_SORT_ORDER = LwwGroup("sort_order_updated_at", listOf("sort_order"))

    /** Feed custom display title: its own clock `custom_title_updated_at`. */
    val FEED_CUSTOM_TITLE = LwwGroup("custom_title_updated_at", listOf("custom_title"))

    /** Feed deletion: the `deleted_at` tombstone, arbitrated by its own `deleted_updated_at`. */
    val FEED_DELETION = LwwGroup("deleted_updated_at", listOf("deleted_at"))

    /** Article body content: every publisher-supplied field at once, guarded
     *  by its own `body_updated_at`, so the body wins or loses as a unit.
     *  Ranking is [LwwGroup.bodyFirst]: present content ranks first, then a
     *  present content or summary, and the summary is ranked through
     *  [normalizedSummary] instead of the raw column. */
    val ARTICLE_BODY = LwwGroup(
        "body_updated_at",
        listOf("content", "summary", "title", "url", "author", "published_at", "thumbnail_url", "feed_id", "guid"),
        bodyFirst = true,
    )

    /** Article read state: the `is_read` flag, arbitrated by its own `read_at`. */
    val ARTICLE_READ = LwwGroup("read_at", listOf("is_read"))

    /** Article star state: the `is_starred` flag, arbitrated by its own `starred_at`. */
    val ARTICLE_STAR = LwwGroup("starred_at", listOf("is_starred"))

    /** Article deletion: the `deleted_at` tombstone, arbitrated by its own `deleted_updated_at`. */
    val ARTICLE_DELETION = LwwGroup("deleted_updated_at", listOf("deleted_at"))

    /** Feed-tag membership: its own `updated_at` clock. */
    val FEED_TAG = LwwGroup("updated_at", listOf("deleted_at"))

    /** Global setting: the `value`, under its own `updated_at` clock. */
    val GLOBAL_SETTING = LwwGroup("updated_at", listOf("value"))

    /** Ranks a present value above an absent one, then by value. */
    private fun key(expr: String): String =
        "($expr IS NOT NULL), COALESCE($expr, 0)"

    /**
     * An empty alias yields the bare column, which the UPSERT uses for the stored row: col("",
     * "name") gives "name", while col("excluded", "name") gives "excluded.name".
     */
    private fun col(alias: String, column: String): String =
        if (alias.isEmpty()) column else "$alias.$column"

    /**
     * The ranked key expression for a whole group, compared as a tuple. Each
     * column contributes [key]. A [LwwGroup.bodyFirst] group is first ranked
     * by present `content`, then by present `content` or `summary`, and its
     * `summary` column is ranked through [normalizedSummary].
     */
    fun rank(alias: String, group: LwwGroup): String {
        // Keys are kept in insertion order because SQL row values compare left to right, so an
        // earlier key decides before any later one is looked at.
        val keys = mutableListOf<String>()
        // These two leading booleans outrank every column key. A row with `content` beats any row
        // without it, and otherwise a row with either `content` or `summary` beats one with
        // neither.
        if (group.bodyFirst) {
            keys += "(${col(alias, "content")} IS NOT NULL)"
            keys += "(${col(alias, "content")} IS NOT NULL OR ${col(alias, "summary")} IS NOT NULL)"
        }
        for (column in group.columns) {
            // For body groups, `summary` is ranked through the CASE expression, so a summary
            // stored beside present content counts as absent and cannot tip the comparison.
            keys += key(
                if (group.bodyFirst && column == "summary") normalizedSummary(alias) else col(alias, column),
            )
        }
        // For FOLDER_NAME with alias "excluded" this gives "((excluded.name IS NOT NULL),
        // COALESCE(excluded.name, 0))". Comparing (1, v) with (0, 0) ranks a present name above a
        // null one.
        return keys.joinToString(", ", "(", ")")
    }

    /** The summary-canonicalization expression over [alias]: NULL when
     *  `content` is present, otherwise the summary verbatim. [alias] may be
     *  empty for plain columns. */
    fun normalizedSummary(alias: String): String =
        "CASE WHEN ${col(alias, "content")} IS NOT NULL THEN NULL ELSE ${col(alias, "summary")} END"

    /**
     * The predicate that [challenger] outranks [holder] for a group. Either
     * alias may be empty to reference plain columns.
     */
    fun wins(challenger: String, holder: String, group: LwwGroup): String =
        "${rank(challenger, group)} > " +
            rank(holder, group)

    /**
     * The per-column assignments of a group UPSERT: each column takes the
     * incoming (`excluded`) value exactly when it wins the [wins] predicate,
     * and otherwise keeps its stored value.
     */
    fun upsertAssignments(group: LwwGroup): List<String> {
        // Built once and repeated in every column's CASE. In an UPDATE, every SET expression sees
        // the row as it was before the update, so all columns of the group get the same verdict
        // and move together.
        val won = wins("excluded", "", group)
        // For FEED_FOLDER this yields "folder_id = CASE WHEN <excluded rank> > <stored rank> THEN
        // excluded.folder_id ELSE folder_id END". On a tie the stored value stays.
        return group.columns.map { c ->
            "$c = CASE WHEN $won THEN excluded.$c " +
                "ELSE $c END"
        }
    }
}
