/*
 * Maps a saved pane name to an InitialHomePane, falling back to the feed list unless both the
 * filter and the article were restored.
 */
package works.merc.keryx.app.presentation.home

/**
 * Where to focus on the home screen's first composition: the saved pane, but only
 * when both the filter and the article were restored; otherwise the feed list.
 */
fun resolveInitialHomePane(
    savedPane: String?,
    filterRestored: Boolean,
    articleRestored: Boolean,
): InitialHomePane =
    if (!filterRestored || !articleRestored) {
        InitialHomePane.FeedList
    } else {
        // The saved name is matched as a literal string, so null, "FeedList" or any unknown text
        // all yield FeedList.
        when (savedPane) {
            "ArticleList" -> InitialHomePane.ArticleList
            "ArticleDetail" -> InitialHomePane.ArticleDetail
            else -> InitialHomePane.FeedList
        }
    }
