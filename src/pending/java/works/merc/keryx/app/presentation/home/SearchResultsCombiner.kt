package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow
import works.merc.keryx.app.domain.ArticleSearchResult

/**
 * Overlays pending read/star intents onto the snapshot's results. Under hide-read, drops an
 * article that is read unless it still has a pending read intent.
 */
internal class SearchResultsCombiner {
  operator fun invoke(
    snapshot: SearchSnapshot,
    hideRead: Boolean,
    readIntents: Map<String, ArticleListRow>,
    starIntents: Map<String, ArticleListRow>,
  ): List<ArticleSearchResult> {
    val overlay =
      snapshot.results.map { row ->
        val read = readIntents[row.article.id]
        val star = starIntents[row.article.id]
        when {
          // With both intents, each field comes from its own map, so neither overwrites the other.
          read != null && star != null ->
            row.copy(article = row.article.copy(is_read = read.is_read, is_starred = star.is_starred))
          read != null -> row.copy(article = row.article.copy(is_read = read.is_read))
          star != null -> row.copy(article = row.article.copy(is_starred = star.is_starred))
          else -> row
        }
      }
    return if (hideRead) {
      // Checks readIntents membership, not the overlaid value, so a row with a pending read intent
      // stays listed. Any nonzero is_read counts as read.
      overlay.filter { it.article.is_read == 0L || it.article.id in readIntents }
    } else {
      overlay
    }
  }
}
