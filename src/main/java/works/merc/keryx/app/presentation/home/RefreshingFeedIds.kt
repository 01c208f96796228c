package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.IdRemap

/** Maps the refreshing feed ids through [IdRemap]. */
internal suspend fun refreshingFeedIds(feedIds: Set<String>, remap: IdRemap): Set<String> =
    remap.feeds(feedIds)
