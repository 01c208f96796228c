/*
 * Forwards each row's feed_id downstream; a null row emits null instead of being skipped.
 */
package works.merc.keryx.app.presentation.home

import kotlinx.coroutines.flow.FlowCollector
import works.merc.keryx.app.domain.ArticleListRow

class FeedIdCollector(private val downstream: FlowCollector<String?>) : FlowCollector<ArticleListRow?> {
	override suspend fun emit(value: ArticleListRow?) {
		downstream.emit(value?.feed_id)
	}
}
