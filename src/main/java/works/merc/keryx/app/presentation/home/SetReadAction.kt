/*
 * Marks one article row read or unread, by its id, through the view model's article repository.
 */
package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

internal class SetReadAction(
  private val read: Boolean,
  private val viewModel: HomeViewModel,
  private val article: ArticleListRow,
) {

  suspend fun run() {
    if (read) {
      viewModel.articleRepository.markAsRead(article.id)
    } else {
      viewModel.articleRepository.markAsUnread(article.id)
    }
  }
}
