/*
 * Exposes the top-level articleListModeFor as a suspending invokable object, passing the filter
 * and three flags through unchanged.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter

private object ArticleListModeSelector {
	/** Suspending adapter for [articleListModeFor]. */
	suspend operator fun invoke(
		filter: works.merc.keryx.app.core.ArticleFilter,
		hideRead: Boolean,
		flagTheYear: Boolean,
		flagTheMonth: Boolean,
	): ArticleListMode = works.merc.keryx.app.presentation.home.articleListModeFor(filter, hideRead, flagTheYear, flagTheMonth)
}
