/*
 * Settles a pending article write once its outcome is known: a landed write releases its
 * generation for every id, each first mapped to the model's current id, while a failed write is
 * reverted.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.CoroutineScope

internal class ArticleWriteSettle(
	private val landed: Boolean,
	private val generations: ArticleWriteGenerations,
	private val ids: Collection<String>,
	private val model: HomeViewModel,
	private val pending: HomeViewModel.ArticleWrite,
) {
	/** Releases the write's generation if it landed, otherwise reverts it. */
	suspend operator fun invoke(scope: CoroutineScope) {
		if (landed) {
			generations.release(ids.map { id -> model.currentArticleId(id) }, pending.generation)
		} else {
			model.revertFailedArticleWrite(pending)
		}
	}
}
