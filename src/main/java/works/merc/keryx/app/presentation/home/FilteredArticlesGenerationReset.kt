/*
 * Compares this start's generation with the view model's shared trackedGeneration and resets
 * new-article tracking only when they differ.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.domain.ArticleListRow

/**
 * Runs when `filteredArticles` starts collecting for [generation]: resets the
 * new-article tracking once per new generation.
 */
internal class FilteredArticlesGenerationReset(
    private val generation: Long,
    private val viewModel: HomeViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<List<ArticleListRow>>) {
        // Only the first start for a generation records it and resets tracking; recollecting
        // generation 5 after 5 is stored leaves tracking intact.
        if (generation != viewModel.trackedGeneration) {
            viewModel.trackedGeneration = generation
            viewModel.resetNewArticleTracking()
        }
    }
}
