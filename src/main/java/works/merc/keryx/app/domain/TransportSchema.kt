/*
 * Table specs are plain values grouped into per-version lists. EXPECTED_TABLES maps each version
 * to its full set, and ddl renders the version 3 set through createTable. MIGRATIONS reuses
 * createTable for the tables that later versions add, so fresh and migrated stores get the same
 * CREATE statements. migrationPath walks MIGRATIONS from a stored version to a target and relies
 * on Migration's forward-only check to stop. Everything is built once, in declaration order, when
 * the object initializes, so each spec must be declared above the lists and derived values that
 * read it.
 */
package works.merc.keryx.app.domain

/**
 * The shared schema for sync transport.
 *
 * This declares the tables the transport writes — columns, types,
 * nullability and keys — and derives the table DDL and the per-version
 * migrations from that one declaration.
 *
 * ## Versions
 *
 * - **1** — the base synced tables plus the meta tables.
 * - **2** — `v2_id` added to folders and tags, with their `v2_id` edge
 *   tables.
 * - **3** — adds the `feed_edges` table.
 */
object TransportSchema {
    /** The current transport schema version. */
    const val VERSION: Long = 3L

    object MetaKeys {
        const val FORMAT = "format"
        const val GENERATION = "generation"
        const val DEVICE = "device"
        const val KIND = "kind"
        const val CREATED_AT = "created_at"
        const val NUMBER = "number"

        /**
         * A key declared above is not picked up here automatically and must be added to this list
         * by hand.
         */
        val ALL: List<String> =
            listOf(FORMAT, GENERATION, DEVICE, CREATED_AT, KIND, NUMBER)
    }

    // region Tables

    private val FOLDERS_V1 = TableSpec(
        name = "folders",
        columns = listOf(
            req("id", ColumnKind.ID),
            req("name", ColumnKind.TEXT),
            req("sort_order", ColumnKind.INTEGER),
            opt("deleted_at", ColumnKind.STAMP),
            req("updated_at", ColumnKind.STAMP),
            req("created_at", ColumnKind.STAMP),
            opt("name_updated_at", ColumnKind.STAMP),
            opt("sort_order_updated_at", ColumnKind.STAMP),
        ),
        primaryKey = listOf("id"),
    )

    /**
     * Identical to FOLDERS_V1 with v2_id appended last, which is where the 1→2 migration's ADD
     * COLUMN puts it, so migrated and fresh stores list their columns in the same order; that
     * ALTER declares no NOT NULL, so this column has to stay optional to agree with it.
     */
    private val FOLDERS_V2 = TableSpec(
        name = "folders",
        columns = listOf(
            req("id", ColumnKind.ID),
            req("name", ColumnKind.TEXT),
            req("sort_order", ColumnKind.INTEGER),
            opt("deleted_at", ColumnKind.STAMP),
            req("updated_at", ColumnKind.STAMP),
            req("created_at", ColumnKind.STAMP),
            opt("name_updated_at", ColumnKind.STAMP),
            opt("sort_order_updated_at", ColumnKind.STAMP),
            opt("v2_id", ColumnKind.TEXT),
        ),
        primaryKey = listOf("id"),
    )

    /**
     * Unchanged since version 1, so SYNCED_TABLES and SYNCED_TABLES_V1 share this one spec, and
     * editing it changes the version 1 expectation as well.
     */
    private val FEEDS_V1 = TableSpec(
        name = "feeds",
        columns = listOf(
            req("id", ColumnKind.ID),
            req("url", ColumnKind.TEXT),
            opt("site_url", ColumnKind.TEXT),
            req("title", ColumnKind.TEXT),
            opt("description", ColumnKind.TEXT),
            opt("favicon_url", ColumnKind.TEXT),
            opt("custom_title", ColumnKind.TEXT),
            opt("folder_id", ColumnKind.ID),
            opt("deleted_at", ColumnKind.STAMP),
            req("updated_at", ColumnKind.STAMP),
            req("created_at", ColumnKind.STAMP),
            req("sort_order", ColumnKind.INTEGER),
            opt("folder_updated_at", ColumnKind.STAMP),
            opt("sort_order_updated_at", ColumnKind.STAMP),
            opt("custom_title_updated_at", ColumnKind.STAMP),
            opt("deleted_updated_at", ColumnKind.STAMP),
        ),
        primaryKey = listOf("id"),
    )

    /**
     * The version 1 shape, still listed in SYNCED_TABLES_V1 and kept apart from TAGS_V2 for that
     * reason.
     */
    private val TAGS_V1 = TableSpec(
        name = "tags",
        columns = listOf(
            req("id", ColumnKind.ID),
            req("name", ColumnKind.TEXT),
            opt("color", ColumnKind.TEXT),
            req("sort_order", ColumnKind.INTEGER),
            opt("deleted_at", ColumnKind.STAMP),
            req("updated_at", ColumnKind.STAMP),
            req("created_at", ColumnKind.STAMP),
            opt("name_updated_at", ColumnKind.STAMP),
            opt("color_updated_at", ColumnKind.STAMP),
            opt("sort_order_updated_at", ColumnKind.STAMP),
        ),
        primaryKey = listOf("id"),
    )

    /**
     * Relates to TAGS_V1 as FOLDERS_V2 relates to FOLDERS_V1: the same columns with v2_id appended
     * last, matching the migration's ALTER.
     */
    private val TAGS_V2 = TableSpec(
        name = "tags",
        columns = listOf(
            req("id", ColumnKind.ID),
            req("name", ColumnKind.TEXT),
            opt("color", ColumnKind.TEXT),
            req("sort_order", ColumnKind.INTEGER),
            opt("deleted_at", ColumnKind.STAMP),
            req("updated_at", ColumnKind.STAMP),
            req("created_at", ColumnKind.STAMP),
            opt("name_updated_at", ColumnKind.STAMP),
            opt("color_updated_at", ColumnKind.STAMP),
            opt("sort_order_updated_at", ColumnKind.STAMP),
            opt("v2_id", ColumnKind.TEXT),
        ),
        primaryKey = listOf("id"),
    )

    /**
     * Shared by both version lists, like FEEDS_V1, so it appears in every expected set.
     */
    private val ARTICLES_V1 = TableSpec(
        name = "articles",
        columns = listOf(
            req("id", ColumnKind.ID),
            req("feed_id", ColumnKind.ID),
            req("guid", ColumnKind.TEXT),
            req("url", ColumnKind.TEXT),
            req("title", ColumnKind.TEXT),
            opt("summary", ColumnKind.TEXT),
            opt("content", ColumnKind.TEXT),
            opt("author", ColumnKind.TEXT),
            opt("published_at", ColumnKind.INTEGER),
            opt("thumbnail_url", ColumnKind.TEXT),
            req("is_read", ColumnKind.BOOLEAN),
            opt("read_at", ColumnKind.STAMP),
            req("is_starred", ColumnKind.BOOLEAN),
            opt("starred_at", ColumnKind.STAMP),
            req("cached_at", ColumnKind.STAMP),
            req("updated_at", ColumnKind.STAMP),
            req("created_at", ColumnKind.STAMP),
            opt("deleted_at", ColumnKind.STAMP),
            opt("deleted_updated_at", ColumnKind.STAMP),
            opt("body_updated_at", ColumnKind.STAMP),
        ),
        primaryKey = listOf("id"),
    )

    /**
     * The composite key allows each feed and tag pair to occupy only one row.
     */
    private val FEED_TAGS_V1 = TableSpec(
        name = "feed_tags",
        columns = listOf(
            req("feed_id", ColumnKind.ID),
            req("tag_id", ColumnKind.ID),
            opt("deleted_at", ColumnKind.STAMP),
            req("updated_at", ColumnKind.STAMP),
        ),
        primaryKey = listOf("feed_id", "tag_id"),
    )

    /**
     * One row per key, with the value stored as text.
     */
    private val GLOBAL_SETTINGS_V1 = TableSpec(
        name = "global_settings",
        columns = listOf(
            req("key", ColumnKind.ID),
            req("value", ColumnKind.TEXT),
            req("updated_at", ColumnKind.STAMP),
        ),
        primaryKey = listOf("key"),
    )

    // endregion

    // region Edges

    private val FOLDER_V2_EDGES = TableSpec(
        name = "folder_v2_edges",
        columns = listOf(
            req("v2_id", ColumnKind.TEXT),
            req("id", ColumnKind.ID),
        ),
        primaryKey = listOf("v2_id", "id"),
    )

    /**
     * As in folder_v2_edges, the composite key lets one v2_id map to several ids and one id to
     * several v2_id values, but it stores each pair only once.
     */
    private val TAG_V2_EDGES = TableSpec(
        name = "tag_v2_edges",
        columns = listOf(
            req("v2_id", ColumnKind.TEXT),
            req("id", ColumnKind.ID),
        ),
        primaryKey = listOf("v2_id", "id"),
    )

    /**
     * The key (a, b) stores each ordered pair once, and (a, b) and (b, a) are distinct rows.
     */
    private val FEED_EDGES = TableSpec(
        name = "feed_edges",
        columns = listOf(
            req("a", ColumnKind.ID),
            req("b", ColumnKind.ID),
        ),
        primaryKey = listOf("a", "b"),
    )

    // endregion

    // region Meta

    private val KS_META = TableSpec(
        name = "ks_meta",
        columns = listOf(
            req("key", ColumnKind.ID),
            req("value", ColumnKind.TEXT),
        ),
        primaryKey = listOf("key"),
    )

    /**
     * One row per device holding its sequence count, the same device-to-number shape that
     * TransportVector combines and extends.
     */
    private val KS_VECTOR = TableSpec(
        name = "ks_vector",
        columns = listOf(
            req("device", ColumnKind.ID),
            req("seq", ColumnKind.COUNT),
        ),
        primaryKey = listOf("device"),
    )

    /**
     * Keyed by name, so each name is recorded at most once, and created_at may be absent.
     */
    private val KS_COVERED = TableSpec(
        name = "ks_covered",
        columns = listOf(
            req("name", ColumnKind.ID),
            opt("created_at", ColumnKind.STAMP),
        ),
        primaryKey = listOf("name"),
    )

    // endregion

    // region Grouping

    /** Synced tables in their current shape. */
    val SYNCED_TABLES: List<TableSpec> = listOf(
        FOLDERS_V2,
        FEEDS_V1,
        TAGS_V2,
        ARTICLES_V1,
        FEED_TAGS_V1,
        GLOBAL_SETTINGS_V1,
    )

    /** Synced tables as they were in version 1. */
    val SYNCED_TABLES_V1: List<TableSpec> = listOf(
        FOLDERS_V1,
        FEEDS_V1,
        TAGS_V1,
        ARTICLES_V1,
        FEED_TAGS_V1,
        GLOBAL_SETTINGS_V1,
    )

    /**
     * Appended unchanged to every version's expected set.
     */
    val META_TABLES: List<TableSpec> = listOf(KS_META, KS_VECTOR, KS_COVERED)

    /** Edge tables introduced in version 2. */
    val V2_EDGE_TABLES: List<TableSpec> = listOf(FOLDER_V2_EDGES, TAG_V2_EDGES)

    /**
     * The version 3 edge set: the version 2 edges followed by feed_edges.
     */
    val EDGE_TABLES: List<TableSpec> = V2_EDGE_TABLES + FEED_EDGES

    /** The full table set expected for each schema version. */
    val EXPECTED_TABLES: Map<Long, List<TableSpec>> = mapOf(
        1L to SYNCED_TABLES_V1 + META_TABLES,
        2L to SYNCED_TABLES + V2_EDGE_TABLES + META_TABLES,
        3L to SYNCED_TABLES + EDGE_TABLES + META_TABLES,
    )

    // endregion

    // region Derived

    /** CREATE TABLE statements for a fresh store at version 3. */
    val ddl: List<String> = EXPECTED_TABLES.getValue(3L).map { createTable(it) }

    /** Schema changes, each moving one version forward. */
    val MIGRATIONS: List<Migration> = listOf(
        Migration(
            from = 1L,
            to = 2L,
            statements = listOf(
                "ALTER TABLE folders ADD COLUMN v2_id TEXT",
                "ALTER TABLE tags ADD COLUMN v2_id TEXT",
            ) + V2_EDGE_TABLES.map { createTable(it) },
        ),
        Migration(
            from = 2L,
            to = 3L,
            statements = listOf(createTable(FEED_EDGES)),
        ),
    )

    /**
     * The chain of migrations leading from [from] to [to], or null when
     * [from] is above [to] or no chain of steps reaches [to].
     */
    fun migrationPath(
        from: Long,
        to: Long = VERSION,
        migrations: List<Migration> = MIGRATIONS,
    ): List<Migration>? {
        // A downgrade has no path; when from equals to, the loop never runs and the result is an
        // empty list, not null.
        if (from > to) return null

        val path = mutableListOf<Migration>()
        var current = from
        while (current < to) {
            // Takes the first step in list order that starts at current without passing to: from 1
            // to 3 it picks 1→2 and then 2→3, while a start of 0 matches nothing and returns null.
            val step = migrations.firstOrNull { it.from == current && it.to <= to }
                ?: return null
            path += step
            current = step.to
        }

        return path
    }

    private fun createTable(table: TableSpec): String {
        // Each column becomes its quoted name, its kind's declared type, and NOT NULL when notNull
        // is set, with one column per indented line; for feed_tags the table then closes with
        // PRIMARY KEY ("feed_id", "tag_id") and no trailing semicolon.
        val columns = table.columns.joinToString(",\n    ") { column ->
            "\"" + column.name + "\" " + column.kind.declaredType +
                (if (column.notNull) " NOT NULL" else "")
        }
        // Key columns are quoted the same way as column names and follow primaryKey order, which
        // sets the column order of the composite key.
        val primaryKey = table.primaryKey.joinToString(", ") { "\"" + it + "\"" }
        return "CREATE TABLE \"" + table.name + "\" (\n    " + columns +
            ",\n    PRIMARY KEY (" + primaryKey + ")\n)"
    }

    // endregion

    data class Migration(
        val from: Long,
        val to: Long,
        val statements: List<String>,
    ) {
        init {
            // Rejects zero-length or backward steps with IllegalArgumentException at construction;
            // migrationPath depends on this to make current strictly increase so its loop ends.
            require(to > from) { "A migration must move forward" }
        }
    }
}
