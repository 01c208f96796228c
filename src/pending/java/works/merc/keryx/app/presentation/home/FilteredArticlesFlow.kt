/*
 * Streams the article repository's results for a filter into the caller's collector, running one
 * view-model hook before the first page and another as each page passes.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import works.merc.keryx.app.core.ArticleFilter

internal class FilteredArticlesFlow(private val viewModel: HomeViewModel) {

  suspend operator fun invoke(collector: FlowCollector<Any?>, filter: ArticleFilter) {
    // emitAll suspends until the repository flow completes or the caller is cancelled.
    collector.emitAll(
      viewModel.articleRepository
        .watchArticles(filter)
        .onStart { onStartFilteredArticles(viewModel) }
        .onEach { page -> onEachFilteredArticles(viewModel) },
    )
  }
}
