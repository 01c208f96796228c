package works.merc.keryx.app.presentation.home

/**
 * Where a newly added feed goes: the folder to put it in ([folderId]), the feed to follow
 * ([afterFeedId]), the feed to precede ([beforeFeedId]) and an optional tag ([tagId]).
 */
internal data class NewFeedPlacement(
    val folderId: String?,
    val afterFeedId: String?,
    val beforeFeedId: String?,
    val tagId: String?,
)
