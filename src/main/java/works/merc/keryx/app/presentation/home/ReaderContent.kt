/*
 * A closed set of choices for the reader pane: the full stored article, only the selected list
 * row, or nothing.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.data.local.db.Articles
import works.merc.keryx.app.domain.ArticleListRow

/**
 * What the reader pane shows for the selected article.
 *
 * - [Full]: the full [Articles] row for the selection.
 * - [Header]: only the selected list row.
 * - [None]: nothing to show.
 */
sealed interface ReaderContent {
  data class Full(val article: Articles) : ReaderContent
  data class Header(val row: ArticleListRow) : ReaderContent
  data object None : ReaderContent
}
