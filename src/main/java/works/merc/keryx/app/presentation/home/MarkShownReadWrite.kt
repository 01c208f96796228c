/*
 * Writes read state: scoped calls mark only the listed ids and, when a search is active, bump the
 * refresh trigger; unscoped calls mark everything under the filter.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.update
import works.merc.keryx.app.core.ArticleFilter

internal class MarkShownReadWrite(
	private val scoped: Boolean,
	private val model: HomeViewModel,
	private val idsToMark: List<String>,
	private val active: Boolean,
	private val filter: ArticleFilter,
) {
	/** Marks the shown ids read, or everything under [filter] when not scoped. */
	suspend operator fun invoke() {
		if (scoped) {
			model.articleRepository.markArticlesAsRead(idsToMark)
			// Re-runs the active search so the marked rows are refreshed.
			if (active) model._searchRefreshTrigger.update { it + 1 }
		} else {
			// idsToMark and active are ignored on this path.
			model.articleRepository.markAllAsRead(filter)
		}
	}
}
