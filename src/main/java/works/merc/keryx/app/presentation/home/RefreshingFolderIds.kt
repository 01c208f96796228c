package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Feeds

/** [collapsedFoldersRefreshing] adapted as a suspending transform for the refreshing folder ids. */
internal val refreshingFolderIds: suspend (List<Feeds>, Set<String>, Set<String>) -> Set<String> =
    ::collapsedFoldersRefreshing
