package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.FlowCollector

import works.merc.keryx.app.domain.ArticleListRow

/** Resets new-article tracking when collection of the filtered articles starts. */
private fun HomeViewModel.onFilteredArticlesStart(): suspend FlowCollector<List<ArticleListRow>>.() -> Unit = {
	resetNewArticleTracking()
}
