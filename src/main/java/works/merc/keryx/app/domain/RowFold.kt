/*
 * Collects, per synced table, the last-writer-wins column groups from SyncLww and the SQL upsert
 * assignment fragments that merge an incoming row into an existing local row. The fragments use
 * SQLite's excluded pseudo-table, so they belong in the DO UPDATE SET clause of an INSERT ... ON
 * CONFLICT statement. There, a bare column name is the stored value and excluded holds the
 * incoming one. ARTICLE_ASSIGNMENTS joins the article group assignments with the fixed time-column
 * rules into one list.
 */
package works.merc.keryx.app.domain

/**
 * Column groups and SQL upsert assignments used to fold a synced row into the local store.
 * The groups come from [SyncLww].
 *
 * Time-based columns (`created_at` / `cached_at` / `updated_at`) are outside every group and
 * merge with a fixed rule: `created_at` takes the earliest stamp, `cached_at` / `updated_at`
 * the latest.
 */
object RowFold {
    val FOLDER_GROUPS: List<LwwGroup> =
        listOf(SyncLww.FOLDER_EXISTENCE, SyncLww.FOLDER_NAME, SyncLww.FOLDER_SORT_ORDER)

    val TAG_GROUPS: List<LwwGroup> = listOf(
        SyncLww.TAG_EXISTENCE,
        SyncLww.TAG_NAME,
        SyncLww.TAG_COLOR,
        SyncLww.TAG_SORT_ORDER,
    )

    val FEED_ROW_GROUPS: List<LwwGroup> = listOf(
        SyncLww.FEED_CONTENT,
        SyncLww.FEED_SORT_ORDER,
        SyncLww.FEED_CUSTOM_TITLE,
        SyncLww.FEED_DELETION,
    )

    val ARTICLE_GROUPS: List<LwwGroup> = listOf(
        SyncLww.ARTICLE_BODY,
        SyncLww.ARTICLE_READ,
        SyncLww.ARTICLE_STAR,
        SyncLww.ARTICLE_DELETION,
    )

    /** [SyncLww.normalizedSummary] for the given table alias. */
    fun articleSummary(alias: String): String = SyncLww.normalizedSummary(alias)

    // Keeps the larger v2_id, or whichever side is non-null.
    const val GREATEST_V2_ID = "v2_id = CASE WHEN v2_id IS NULL THEN excluded.v2_id WHEN excluded.v2_id IS NULL THEN v2_id ELSE MAX(v2_id, excluded.v2_id) END"

    // Keeps the earliest creation stamp.
    const val EARLIEST_CREATED_AT = "created_at = MIN(created_at, excluded.created_at)"

    /**
     * Example: a stored created_at of 100 and an incoming 90 keep 90. The same values for
     * cached_at keep 100.
     */
    val ARTICLE_EXTRA_ASSIGNMENTS: List<String> = listOf(
        EARLIEST_CREATED_AT,
        "cached_at = MAX(cached_at, excluded.cached_at)",
        "updated_at = MAX(updated_at, excluded.updated_at)",
    )

    /**
     * Evaluated once when RowFold is initialized, so SyncLww's groups must be ready by then. Group
     * assignments come first, followed by the time-column rules.
     */
    val ARTICLE_ASSIGNMENTS: List<String> =
        ARTICLE_GROUPS.flatMap(SyncLww::upsertAssignments) + ARTICLE_EXTRA_ASSIGNMENTS
}
