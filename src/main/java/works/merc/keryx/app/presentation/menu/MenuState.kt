/*
 * Derives the main menu's enabled and checked flags from home-screen state in one pure call. Every
 * enabled flag requires onHome, so leaving home disables the whole menu at once, and the other
 * inputs only narrow it further.
 */
package works.merc.keryx.app.presentation.menu

import works.merc.keryx.app.domain.ActivitySnapshot
import works.merc.keryx.app.presentation.home.ArticleListMode
import works.merc.keryx.app.presentation.home.listModeChecked

/**
 * Each flag ANDs all of its conditions, so copyUrlEnabled stays false when there is no selected
 * article, even if selectedArticleHasUrl is true. starredModeChecked comes from listModeChecked
 * and, unlike starredModeEnabled, ignores onHome. listMode is passed through unchanged.
 */
fun computeMenuUiState(
    onHome: Boolean,
    hasSelectedArticle: Boolean,
    selectedArticleHasUrl: Boolean,
    selectedArticleCanOpenInBrowser: Boolean,
    activity: ActivitySnapshot,
    canSyncNow: Boolean,
    searchActive: Boolean,
    canHideRead: Boolean,
    listMode: ArticleListMode,
    starredModeAvailable: Boolean,
    opmlBusy: Boolean,
    hasSelectedFeed: Boolean,
    feedListKeysActive: Boolean,
    hasRenamableSelection: Boolean,
    selectedFeedHasSiteUrl: Boolean,
    selectedFeedSiteCanOpenInBrowser: Boolean,
): MenuUiState = MenuUiState(
    addItemsEnabled = onHome,
    opmlEnabled = onHome && !opmlBusy,
    searchEnabled = onHome,
    listModeEnabled = onHome,
    listMode = listMode,
    starredModeEnabled = onHome && starredModeAvailable,
    starredModeChecked = listModeChecked(ArticleListMode.Starred, listMode, starredModeAvailable),
    toggleSortEnabled = onHome && !searchActive,
    hideReadEnabled = onHome && canHideRead,
    markAllReadEnabled = onHome,
    articleActionsEnabled = onHome && hasSelectedArticle,
    copyUrlEnabled = onHome && hasSelectedArticle && selectedArticleHasUrl,
    openInBrowserEnabled = onHome && hasSelectedArticle && selectedArticleCanOpenInBrowser,
    refreshAllEnabled = onHome && activity.idle,
    syncEnabled = onHome && canSyncNow,
    openSettingsEnabled = onHome,
    feedActionsEnabled = onHome && hasSelectedFeed,
    feedSiteCopyEnabled = onHome && hasSelectedFeed && selectedFeedHasSiteUrl,
    feedSiteOpenEnabled = onHome && hasSelectedFeed && selectedFeedSiteCanOpenInBrowser,
    renameOrDeleteEnabled = onHome && hasRenamableSelection,
    renameOrDeleteShortcutActive = onHome && hasRenamableSelection && feedListKeysActive,
)
