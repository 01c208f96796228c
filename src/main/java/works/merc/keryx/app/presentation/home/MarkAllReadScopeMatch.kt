/*
 * Checks whether a list scope is still current by comparing it with the scope the model derives
 * from the filter and three flags.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter

internal class MarkAllReadScopeMatch(private val model: HomeViewModel) {
	/**
	 * Whether [scope] is still the scope of [filter] and the given flags.
	 */
	suspend operator fun invoke(
		scope: ListScope,
		filter: ArticleFilter,
		unreadOnly: Boolean,
		unreadOnlyStarred: Boolean,
		starredMode: Boolean,
	): Boolean = scope == model.scopeOf(filter, unreadOnly, unreadOnlyStarred, starredMode)
}
