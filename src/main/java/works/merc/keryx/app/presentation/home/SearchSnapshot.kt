package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.core.ArticleFilter
import works.merc.keryx.app.domain.ArticleSearchResult

/**
 * A search query together with its filter and the results it produced.
 */
data class SearchSnapshot(
  val query: String,
  val filter: ArticleFilter,
  val results: List<ArticleSearchResult>,
)
