/*
 * Maps the filter and stored list flags to the mode rail's state: which mode is effective, which
 * rail items appear checked, and whether Starred mode is offered. On the Starred filter starred
 * mode is unavailable, so listModeChecked always shows the Starred item as checked there.
 */
@file:JvmName("ArticleListModeKt")

package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter

/**
 * Derives the displayed list mode from the stored flags.
 *
 * On the [ArticleFilter.Starred] filter only [unreadOnlyStarred] decides (Unread or All).
 * Otherwise [starredMode] takes precedence over [unreadOnly]; with neither set the mode is All.
 */
fun articleListModeFor(filter: ArticleFilter, unreadOnly: Boolean, unreadOnlyStarred: Boolean, starredMode: Boolean): ArticleListMode =
    if (filter == ArticleFilter.Starred) {
        // Starred lane: the unread-only-starred flag alone decides.
        if (unreadOnlyStarred) ArticleListMode.Unread else ArticleListMode.All
    } else if (starredMode) {
        // On any other filter, starredMode and unreadOnly both true still yields Starred.
        ArticleListMode.Starred
    } else if (unreadOnly) {
        ArticleListMode.Unread
    } else {
        ArticleListMode.All
    }

/**
 * Whether [item] shows as checked on the mode rail: it matches [mode], or it is the
 * Starred item while starred mode is not available.
 */
fun listModeChecked(item: ArticleListMode, mode: ArticleListMode, starredModeAvailable: Boolean): Boolean =
    item == mode || (item == ArticleListMode.Starred && !starredModeAvailable)

/**
 * Starred mode is offered on every filter except [ArticleFilter.Starred].
 */
fun starredModeAvailable(filter: ArticleFilter): Boolean = filter != ArticleFilter.Starred
