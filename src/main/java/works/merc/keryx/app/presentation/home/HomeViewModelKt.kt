/*
 * Shared constants for the home view model: a log tag and a millisecond delay.
 */
package works.merc.keryx.app.presentation.home

private const val TAG = "HomeViewModel"

const val SEARCH_ARTICLE_CHANGE_DEBOUNCE_MS = 100L
