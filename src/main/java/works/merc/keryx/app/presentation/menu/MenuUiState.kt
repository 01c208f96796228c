package works.merc.keryx.app.presentation.menu

import works.merc.keryx.app.presentation.home.ArticleListMode

/** Pre-computed enabled/checked state of each main-menu entry. */
data class MenuUiState(
    val addItemsEnabled: Boolean,
    val opmlEnabled: Boolean,
    val searchEnabled: Boolean,
    val listModeEnabled: Boolean,
    val listMode: ArticleListMode,
    val starredModeEnabled: Boolean,
    val starredModeChecked: Boolean,
    val toggleSortEnabled: Boolean,
    val hideReadEnabled: Boolean,
    val markAllReadEnabled: Boolean,
    val articleActionsEnabled: Boolean,
    val copyUrlEnabled: Boolean,
    val openInBrowserEnabled: Boolean,
    val refreshAllEnabled: Boolean,
    val syncEnabled: Boolean,
    val openSettingsEnabled: Boolean,
    val feedActionsEnabled: Boolean,
    val feedSiteCopyEnabled: Boolean,
    val feedSiteOpenEnabled: Boolean,
    val renameOrDeleteEnabled: Boolean,
    // Like renameOrDeleteEnabled, but also requires the feed list's keys
    // to be active.
    val renameOrDeleteShortcutActive: Boolean,
)
