package works.merc.keryx.app.domain

/**
 * Expected mergeable user-table schemas per supported cloud `schemaVersion`, derived from
 * [TransportSchema.SYNCED_TABLES].
 */
internal object MergeSchema {
    /**
     * The synced tables at schema version 3: the [TransportSchema] tables, with
     * `articles.search_text` after `cached_at`.
     */
    private val EXPECTED_TABLES_V3 = TransportSchema.SYNCED_TABLES.map { spec ->
        when (spec.name) {
            "articles" -> spec.withColumnAfter("cached_at", req("search_text", ColumnKind.TEXT))
            else -> spec
        }
    }

    /**
     * The synced tables at schema version 2: version 3 without the per-field update stamps and
     * `v2_id` columns, and with the feeds' `etag`, `last_modified`, `error_count` and `last_error`
     * columns.
     */
    private val EXPECTED_TABLES_V2 = EXPECTED_TABLES_V3.map { spec ->
        when (spec.name) {
            "folders" -> spec.without("name_updated_at", "sort_order_updated_at", "v2_id")
            "tags" -> spec.without("name_updated_at", "color_updated_at", "sort_order_updated_at",
                "v2_id")
            "articles" -> spec.without("body_updated_at")
            "feeds" -> spec.withColumnAfter(
                "favicon_url",
                opt("etag", ColumnKind.TEXT),
            ).withColumnAfter(
                "etag",
                opt("last_modified", ColumnKind.TEXT),
            ).withColumnAfter(
                "last_modified",
                req("error_count", ColumnKind.INTEGER),
            ).withColumnAfter(
                "error_count",
                opt("last_error", ColumnKind.TEXT),
            )
            else -> spec
        }
    }

    /** Version → expected table set. */
    val EXPECTED_TABLES: Map<Long, List<TableSpec>> =
        mapOf(2L to EXPECTED_TABLES_V2, 3L to EXPECTED_TABLES_V3)

    /** Version → (table → expected columns). */
    val EXPECTED_SCHEMAS: Map<Long, Map<String, Set<String>>> =
        EXPECTED_TABLES.mapValues { (_, tables) -> tables.associate { it.name to it.columnNames.toSet() } }
}
