package works.merc.keryx.app.presentation.home

import works.merc.keryx.app.domain.ArticleListRow

/** Whether the candidate row's article is still alive. */
suspend fun isCandidateAlive(model: HomeViewModel, candidate: ArticleListRow): Boolean =
    candidate.id in model.articleRepository.aliveArticleFlags(listOf(candidate.id))
