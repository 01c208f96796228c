package works.merc.keryx.app.presentation.home

/**
 * Holds known and unseen article ID sets plus a row-ID threshold.
 */
data class NewArticleTracking(
    val knownIds: Set<String>? = null,
    val unseenIds: Set<String> = emptySet(),
    val insertedAfterRowId: Long = 0,
)
